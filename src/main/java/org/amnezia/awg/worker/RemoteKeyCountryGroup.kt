/*
 * Key slot numbers for one country code; count is their number.
 */
package org.amnezia.awg.worker

data class RemoteKeyCountryGroup(val countryCode: String, val slots: List<Int>) {
    val count: Int get() = slots.size
}
