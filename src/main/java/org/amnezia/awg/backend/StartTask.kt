/*
 * Starts the core for one generation under coreMutex, then loops about once a second while that
 * generation stays current, monitoring traffic and, for non-red-alert starts, restarting the core
 * on a periodic refresh.
 */
package org.amnezia.awg.backend

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun ClashService.startTask(isRedAlert: Boolean, generation: Long, configAsset: String) {
    coreMutex.withLock {
        ensureCurrentStart(generation)
        stopClashCore()
        // Checked again after stopping, so a start superseded meanwhile does not launch the core.
        ensureCurrentStart(generation)
        startClashCore(configAsset, generation)
    }

    // Red-alert starts run without periodic connection maintenance.
    val maintenance = if (isRedAlert) null else ConnectionMaintenancePolicy(SystemClock.elapsedRealtime())
    while (commandGate.isCurrentStart(generation) && !isStopping) {
        maintenance?.onTick(SystemClock.elapsedRealtime())?.let { action ->
            if (action == ConnectionMaintenancePolicy.Action.PERIODIC_REFRESH) {
                restartClashCore(configAsset, generation, action)
                maintenance.onReconnected(SystemClock.elapsedRealtime())
            }
        }
        monitorTraffic()
        delay(950L)
    }
}
