/*
 * Snapshot of remote key checks and updates: the check and update times, installed counts per type
 * and country, and the pending total.
 */
package org.amnezia.awg.worker

data class RemoteKeyUpdateStatus(
    val lastCheckAt: Long,
    val lastCheckState: String?,
    val lastCheckDetail: String?,
    val lastUpdateAt: Long,
    val installedT1Count: Int,
    val installedT2Count: Int,
    val installedT1CountryCounts: Map<String, Int>,
    val installedT2CountryCounts: Map<String, Int>,
    val pendingCount: Int,
)
