/*
 * Request body holding one country string.
 */
package org.amnezia.awg.backend.api

data class CountryRequest(val country: String)
