/*
 * One remote key slot: its type, number, country and optional endpoint host.
 */
package org.amnezia.awg.worker

data class RemoteKeySlot(
    val type: String,
    val slot: Int,
    val countryCode: String,
    val endpointHost: String?,
)
