package org.amnezia.awg.util

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import androidx.core.content.ContextCompat
import java.time.Instant
import org.amnezia.awg.util.DirectNetworkInfo.LocationSource

/** Reads the device's last known location for the support report; it never asks for a new fix. */
object DeviceLocationCollector {
    val requiredPermissions = arrayOf(
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION,
    )

    /** Either grant is enough; the user may allow only the approximate location. */
    fun hasPermission(context: Context): Boolean = requiredPermissions.any {
        ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
    }

    /** The newest last known fix over all providers; the IP fields are left to the caller. */
    @SuppressLint("MissingPermission")
    fun collect(context: Context): DirectNetworkInfo {
        if (!hasPermission(context)) {
            return DirectNetworkInfo(null, null, null, null, null, LocationSource.PERMISSION_DENIED)
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // With only the approximate grant some providers refuse to answer; they are skipped.
        val location = manager.allProviders
            .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time }
            ?: return DirectNetworkInfo(null, null, null, null, null, LocationSource.NO_LAST_KNOWN_LOCATION)
        return DirectNetworkInfo(
            latitude = location.latitude,
            longitude = location.longitude,
            accuracyMeters = if (location.hasAccuracy()) location.accuracy else null,
            locationProvider = location.provider,
            locationCapturedAtUtc = Instant.ofEpochMilli(location.time).toString(),
            locationSource = LocationSource.LAST_KNOWN_LOCATION,
        )
    }
}
