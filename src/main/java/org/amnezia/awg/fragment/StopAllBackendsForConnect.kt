/*
 * Calls stopAll on the backend that Application.getBackend returns.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.Application

internal suspend fun TunnelListFragment.staleCommandCleanup() {
    Application.getBackend().stopAll()
}
