package org.amnezia.awg.fragment

internal suspend fun TunnelListFragment.awaitStoppedGracefully(): Boolean {
    awaitBackendDown()
    // Always true once awaitBackendDown returns, because it only returns after both services
    // stop.
    return true
}
