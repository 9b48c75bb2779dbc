/*
 * Turns backend service records into display text for the account UI by ordering a list, naming
 * each service and formatting its expiry date. Both sorting and date formatting go through
 * parseExpiry, which reads ISO-8601 timestamps into the device's default zone and treats blank,
 * zero-date or unparseable values as having no expiry. Names come from Android string resources
 * and are chosen first by a premium check, then by service type, then by the lowercased plan name.
 * The object's only state is the zone it captures when first used.
 */
package org.amnezia.awg.util

import android.content.Context
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.UserService

object XTeleportServiceUi {
    private val systemZone = ZoneId.systemDefault()

    /**
     * Premium services come first, then later expiries before earlier ones. Kotlin ranks null
     * below any date, so services with no expiry sort after dated ones. Any remaining ties fall
     * back to alphabetical type:plan order.
     */
    fun sortServicesForDisplay(services: List<UserService>): List<UserService> =
        services.sortedWith(
            compareByDescending<UserService> { it.isXpnCore }
                .thenByDescending { parseExpiry(it.expiresAt) }
                .thenBy { serviceSortKey(it) },
        )

    fun serviceDisplayName(
        context: Context,
        service: UserService,
    ): String {
        val type = service.serviceType.trim()
        return when {
            // The premium check runs before the type checks, so a premium eSIM or RDP service
            // still gets the core access label.
            XTeleportAccountState.isPremiumService(service) -> context.getString(R.string.billing_service_xpn_core_access)
            type.equals("esim", ignoreCase = true) -> esimPlanDisplayName(context, service.planName)
            type.equals("rdp", ignoreCase = true) -> rdpPlanDisplayName(context, service.planName)
            // Without a plan, the trimmed type is shown on its own, so " vpn " with a null plan
            // shows as "vpn".
            service.planName.isNullOrBlank() -> type
            else -> "$type - ${service.planName}"
        }
    }

    fun formatExpiryDate(
        value: String?,
        fallback: String = "",
    ): String =
        parseExpiry(value)?.format(
            DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM),
        ) ?: fallback

    // Blank values and the zero date "0001-01-01" mean there is no expiry.
    internal fun parseExpiry(value: String?): ZonedDateTime? {
        if (value.isNullOrBlank() || value.startsWith("0001-01-01")) return null
        // The offset form is tried first, then a plain Instant. If both fail, the result is null
        // instead of an exception.
        return runCatching { OffsetDateTime.parse(value).atZoneSameInstant(systemZone) }
            .recoverCatching { Instant.parse(value).atZone(systemZone) }
            .getOrNull()
    }

    /**
     * Lowercasing with a fixed locale keeps the order the same on every device. For example, type
     * "RDP" with no plan gives the key "rdp:".
     */
    internal fun serviceSortKey(service: UserService): String =
        "${service.serviceType.lowercase(Locale.US)}:${service.planName?.lowercase(Locale.US).orEmpty()}"

    private fun esimPlanDisplayName(
        context: Context,
        planName: String?,
    ): String =
        when (planName?.lowercase(Locale.US)) {
            "esim_multi_20gb_30" -> context.getString(R.string.billing_service_esim_20gb_multi)
            "esim_multi_5gb_20" -> context.getString(R.string.billing_service_esim_5gb_multi)
            "esim_data_3gb_10" -> context.getString(R.string.billing_service_esim_3gb_data)
            "esim_us_3gb_15" -> context.getString(R.string.billing_service_esim_3gb_us_number)
            "esim_uk_6" -> context.getString(R.string.billing_service_esim_uk_number)
            "esim_unlim_50" -> context.getString(R.string.billing_service_esim_unlimited_multi)
            "esim-a", "esim_a", "economy", "esim-starter" -> context.getString(R.string.billing_service_esim_activation)
            "esim-b", "esim_b", "data", "esim-unlimited" -> context.getString(R.string.billing_service_esim_uncensored)
            // Matching runs on the lowercased plan, so "ESIM_A" also matches. Unmatched plans are
            // shown with their underscores replaced by spaces.
            null, "" -> context.getString(R.string.billing_service_esim_default)
            else -> context.getString(R.string.billing_service_esim_custom, planName.orEmpty().replace('_', ' '))
        }

    private fun rdpPlanDisplayName(
        context: Context,
        planName: String?,
    ): String =
        when (planName?.lowercase(Locale.US)) {
            "power" -> context.getString(R.string.billing_service_rdp_power)
            "stealth" -> context.getString(R.string.billing_service_rdp_stealth)
            null, "" -> context.getString(R.string.billing_service_rdp_default)
            else -> context.getString(R.string.billing_service_rdp_custom, planName.orEmpty().replaceFirstChar { char -> if (char.isLowerCase()) char.titlecase(Locale.US) else char.toString() })
        }
}
