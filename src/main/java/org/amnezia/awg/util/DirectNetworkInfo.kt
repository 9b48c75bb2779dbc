package org.amnezia.awg.util

/**
 * What a support report learns outside the VPN: the device's last known location and, from the
 * server's GeoIP, the real IP and its country. Missing values stay null.
 */
data class DirectNetworkInfo(
    val latitude: Double?,
    val longitude: Double?,
    val accuracyMeters: Float?,
    val locationProvider: String?,
    val locationCapturedAtUtc: String?,
    val locationSource: LocationSource,
    val ip: String? = null,
    val countryCode: String? = null,
) {
    enum class LocationSource { LAST_KNOWN_LOCATION, NO_LAST_KNOWN_LOCATION, PERMISSION_DENIED }
}
