package org.amnezia.awg.backend

/**
 * Asks for a periodic refresh of a running proxy connection once REFRESH_INTERVAL_MS has passed
 * since the start or the last reconnect.
 */
class ConnectionMaintenancePolicy(startedAtElapsedMs: Long) {
    enum class Action { PERIODIC_REFRESH }

    private var lastConnectedAtMs = startedAtElapsedMs

    fun onTick(nowElapsedMs: Long): Action? =
        if (nowElapsedMs - lastConnectedAtMs >= REFRESH_INTERVAL_MS) Action.PERIODIC_REFRESH else null

    fun onReconnected(nowElapsedMs: Long) {
        lastConnectedAtMs = nowElapsedMs
    }

    companion object {
        const val REFRESH_INTERVAL_MS = 30 * 60 * 1000L
    }
}
