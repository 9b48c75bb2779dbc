package org.amnezia.awg.backend

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.sync.Mutex

class ClashService : Service() {
    class CommandGate {
        fun shouldRun(): Boolean = TODO()
        fun isCurrentStart(generation: Long): Boolean = TODO()
    }

    internal val coreMutex = Mutex()
    internal val commandGate = CommandGate()
    internal var tunFd: Int = -1
    internal var isStopping = false

    override fun onBind(intent: Intent?): IBinder? = null

    internal fun ensureCurrentStart(generation: Long): Unit = TODO()
    internal fun startClashCore(configAsset: String, generation: Long): Unit = TODO()
    internal fun startAndroid9ClashCore(configAsset: String): Unit = TODO()
    internal fun restartClashCore(configAsset: String, generation: Long, action: ConnectionMaintenancePolicy.Action): Unit = TODO()
    internal fun stopClashCore(): Unit = TODO()
    internal fun monitorTraffic(): Unit = TODO()
    internal fun stopAndroid9ClashService(): Unit = TODO()
    internal fun broadcastRouteFailure(generation: Long): Unit = TODO()
    internal fun stopClashService(generation: Long): Unit = TODO()
}
