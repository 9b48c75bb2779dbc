package org.amnezia.awg.worker

/**
 * expiresAt is in epoch seconds.
 */
data class HysteriaProfile(
    val id: String,
    val host: String,
    val matchHosts: List<String> = emptyList(),
    val configuration: String,
    val expiresAt: Long,
)
