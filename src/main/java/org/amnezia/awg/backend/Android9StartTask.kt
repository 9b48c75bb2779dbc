/*
 * Restarts the core under coreMutex, then monitors traffic about once a second until tunFd is -1
 * or stopping begins.
 */
package org.amnezia.awg.backend

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withLock

internal suspend fun ClashService.android9StartTask(configAsset: String) {
    coreMutex.withLock {
        stopClashCore()
        startAndroid9ClashCore(configAsset)
    }

    while (true) {
        if (tunFd == -1 || isStopping) break
        monitorTraffic()
        delay(950L)
    }
}
