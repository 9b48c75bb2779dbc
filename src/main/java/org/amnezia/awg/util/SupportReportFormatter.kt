/*
 * Turns a support description and DirectNetworkInfo into one text block: the trimmed description,
 * a blank line, a diagnostics header, then one labelled line per value, with "Unavailable" for
 * missing or blank values.
 */
package org.amnezia.awg.util

import java.util.Locale

/** Appends direct network diagnostics to a support report description. */
object SupportReportFormatter {

    fun enrich(
        description: String,
        info: DirectNetworkInfo,
        connectionLabel: String,
        timestamp: String,
        deviceLabel: String
    ): String = buildString {
        append(description.trim())
        append("\n\n[Direct network diagnostics]\n")
        // Coordinates need both values, and Locale.US keeps a dot as the decimal separator, so 1.5
        // and 2 become "1.500000, 2.000000".
        val coordinates = if (info.latitude != null && info.longitude != null)
            String.format(Locale.US, "%.6f, %.6f", info.latitude, info.longitude)
        else "Unavailable"
        // One decimal place, so 12.34 becomes "±12.3 m".
        val accuracy = info.accuracyMeters?.let {
            String.format(Locale.US, "\u00b1%.1f m", it)
        } ?: "Unavailable"
        append("Real IP: ${info.ip.nonBlank() ?: "Unavailable"}\n")
        append("IP country: ${info.countryCode.nonBlank() ?: "Unavailable"}\n")
        append("Device coordinates: $coordinates\n")
        append("Device location accuracy: $accuracy\n")
        append("Device location provider: ${info.locationProvider.nonBlank() ?: "Unavailable"}\n")
        append("Device location captured at (UTC): ${info.locationCapturedAtUtc.nonBlank() ?: "Unavailable"}\n")
        // locationSource is written as given, with no "Unavailable" fallback.
        append("Device location status: ${info.locationSource}\n")
        append("Captured at (UTC): $timestamp\n")
        append("Connection before report: $connectionLabel\n")
        append("Device: $deviceLabel")
    }

}
