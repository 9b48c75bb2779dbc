package org.amnezia.awg.fragment

internal suspend fun TunnelListFragment.stoppedGracefully(): Boolean {
    waitForServicesStopped()
    // Always true once waitForServicesStopped returns, because it only returns after both services
    // stop.
    return true
}
