/*
 * Suspends until isServiceRunning reports that neither ClashService nor GoBackend.VpnService is
 * running.
 */
package org.amnezia.awg.fragment

import kotlinx.coroutines.delay
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.GoBackend

// Polls every 100 ms until neither service is running.
internal suspend fun TunnelListFragment.awaitBackendDown() {
    while (
        ClashService::class.java.let { isServiceRunning(it) } ||
        GoBackend.VpnService::class.java.let { isServiceRunning(it) }
    ) {
        // There is no timeout, so the loop waits for as long as either service stays up.
        delay(100)
    }
}
