package org.amnezia.awg.backend

class ConnectionMaintenancePolicy(startedAtElapsedMs: Long) {
    enum class Action { PERIODIC_REFRESH }

    fun onTick(nowElapsedMs: Long): Action? = TODO()
    fun onReconnected(nowElapsedMs: Long): Unit = TODO()
}
