/*
 * Response body with a nullable country code and an optional ip.
 */
package org.amnezia.awg.backend.api

data class GeoIpResponse(val countryCode: String?, val ip: String? = null)
