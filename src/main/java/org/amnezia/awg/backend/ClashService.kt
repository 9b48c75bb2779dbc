/*
 * Runs the proxy core inside a foreground service. Each command is checked against
 * ConnectionCommandStore's generation, and CommandGate holds the generation of the start in
 * progress. start launches work on scope. startAndroid9ClashCore tries candidate configs until
 * ProxyCore returns a descriptor, kept in tunFd, which is -1 while no core runs. restartClashCore
 * holds coreMutex while it stops and restarts the core, and the stop paths clear the gate so a
 * stale start is no longer current.
 */
package org.amnezia.awg.backend

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.amnezia.awg.R
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.stubs.proxycore.ProxyCore
import org.amnezia.awg.util.ConnectionCommandStore
import org.amnezia.awg.util.ConnectionFailoverTarget
import org.amnezia.awg.util.RecoveryProtocol
import org.amnezia.awg.util.RedAlertXrayPolicy
import org.amnezia.awg.util.XrayConfigSourcePolicy
import org.amnezia.awg.worker.HysteriaProfileStore

/**
 * Foreground service running the T2 proxy core. "START" (config_index, config_asset,
 * connection_generation) and "STOP" (connection_generation) arrive through
 * startForegroundService; a command whose generation is older than ConnectionCommandStore's
 * current one was superseded and is ignored.
 */
class ClashService : Service() {
    /**
     * For example, with startGeneration 5 and a store generation of 6, shouldRun is false. It is
     * also false when the store no longer wants a connection.
     */
    inner class CommandGate {
        /** Generation of the start this service runs, -1 when none. */
        internal var startGeneration = -1L

        fun shouldRun(): Boolean = startGeneration != -1L && isCurrentStart(startGeneration)

        fun isCurrentStart(generation: Long): Boolean =
            ConnectionCommandStore.current(this@ClashService) == generation &&
                ConnectionCommandStore.desired(this@ClashService)
    }

    /**
     * Held across a restart's stop and start, so two restarts cannot interleave on ProxyCore.
     */
    internal val coreMutex = Mutex()
    internal val commandGate = CommandGate()
    internal var tunFd: Int = -1
    internal var isStopping = false
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate runs on the
     * main thread, at once when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * SDK 28 and lower take the android9 start and stop paths.
     */
    private val isAndroid9 = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs first for every command, null or stale ones included, as
        // startForegroundService requires.
        startForeground(NOTIFICATION_ID, notification())
        val generation = intent?.getLongExtra("connection_generation", 0L) ?: 0L
        // A missing extra counts as generation 0. With a store generation of 7, a command with
        // generation 6 is superseded.
        val superseded = generation < ConnectionCommandStore.current(this)
        when {
            superseded || intent == null -> shutdownIdleTask()
            intent.action == "START" -> start(
                generation,
                intent.getStringExtra("config_asset") ?: "config${intent.getIntExtra("config_index", 0) + 1}.yaml",
            )
            // On Android 9 and below, STOP does not look at the generation.
            intent.action == "STOP" -> if (isAndroid9) android9StopTask() else stopClashService(generation)
            else -> shutdownIdleTask()
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        isStopping = true
        // The scope is cancelled only after destroyTask completes, so that cleanup is not cut
        // short.
        scope.launch { destroyTask() }.invokeOnCompletion { scope.cancel() }
        super.onDestroy()
    }

    private fun start(generation: Long, configAsset: String) {
        isStopping = false
        // The generation is stored before the launch, so ensureCurrentStart and shouldRun see it
        // at once.
        commandGate.startGeneration = generation
        val isRedAlert = RedAlertXrayPolicy.appliesTo(configAsset)
        scope.launch {
            try {
                if (isAndroid9) android9StartTask(configAsset) else startTask(isRedAlert, generation, configAsset)
            } catch (e: CancellationException) {
                // Cancellation, including the one ensureCurrentStart throws for a superseded
                // start, is rethrown and not handled as a failed start.
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Start of $configAsset failed, generation=$generation", e)
                startFailureTask(generation, isRedAlert)
            }
        }
    }

    /** Throws CancellationException once a newer command superseded [generation]. */
    internal fun ensureCurrentStart(generation: Long) {
        // This throws when the store has moved past generation or no longer wants a connection.
        if (!commandGate.isCurrentStart(generation)) throw CancellationException("Start $generation superseded")
    }

    internal fun startClashCore(configAsset: String, generation: Long) {
        Log.i(TAG, "Starting $configAsset, generation=$generation")
        startAndroid9ClashCore(configAsset)
    }

    /**
     * Tries the remote or packaged config that XrayConfigSourcePolicy picks, then the cached
     * Hysteria2 alternatives for it, and keeps the first the core accepts.
     */
    internal fun startAndroid9ClashCore(configAsset: String) {
        // remote_keys/<asset> under filesDir gives the remote text, or null when absent; the
        // packaged text is null when the asset cannot be opened.
        val remote = File(filesDir, "remote_keys/$configAsset").takeIf(File::isFile)?.readText()
        val packaged = runCatching { assets.open(configAsset).bufferedReader().use { it.readText() } }.getOrNull()
        val sources = XrayConfigSourcePolicy.select(configAsset, remote, packaged).map { it.source to it.content }
        val ownerScope = HysteriaProfileStore.scope(XTeleportSession.manager.currentToken())
        // Hysteria2 alternatives belong to the current session token's owner scope and come after
        // every primary source, labelled hysteria2/<id> in the log.
        val alternatives = HysteriaProfileStore.alternatives(this, ownerScope, sources.map { it.second })
            .flatten().map { "hysteria2/${it.id}" to it.configuration }
        for ((source, content) in sources + alternatives) {
            // A source that throws counts as -1, and the next one is tried.
            tunFd = runCatching { ProxyCore.start(content) }
                .onFailure { Log.w(TAG, "Core refused $source", it) }
                .getOrDefault(-1)
            if (tunFd != -1) return
        }
        // When every source fails, or there is none, this throws and tunFd stays -1.
        throw IllegalStateException("No usable configuration for $configAsset")
    }

    internal suspend fun restartClashCore(configAsset: String, generation: Long, action: ConnectionMaintenancePolicy.Action) {
        Log.i(TAG, "$action of $configAsset, generation=$generation")
        coreMutex.withLock {
            // The generation is checked inside the lock, so a restart that waited behind another
            // does not revive a superseded start.
            ensureCurrentStart(generation)
            stopClashCore()
            startClashCore(configAsset, generation)
        }
    }

    internal fun stopClashCore() {
        // A stop with no core running does nothing, so ProxyCore.stop runs once per started core.
        if (tunFd == -1) return
        ProxyCore.stop()
        tunFd = -1
    }

    internal fun monitorTraffic() {
        val (rx, tx) = ProxyCore.traffic()
        // setPackage limits the stats broadcast to this app.
        sendBroadcast(
            Intent("org.amnezia.awg.ACTION_GET_STATS").putExtra("rx", rx).putExtra("tx", tx).setPackage(packageName),
        )
    }

    internal fun stopAndroid9ClashService() {
        isStopping = true
        // Unlike stopClashService, this clears the gate whatever its generation.
        commandGate.startGeneration = -1L
        stopClashCore()
        stopAndroid9Task()
    }

    /**
     * Fails over to T1 with the stored indices; the main screen reloads them on
     * ACTION_FAILOVER_APPLIED and reconnects.
     */
    internal fun broadcastRouteFailure(generation: Long) {
        val prefs = getSharedPreferences("xteleport_prefs", MODE_PRIVATE)
        // The stored fast_index and hard_index are kept, each 0 when unset.
        val target = ConnectionFailoverTarget(RecoveryProtocol.T1, prefs.getInt("fast_index", 0), prefs.getInt("hard_index", 0))
        Log.w(TAG, "Route failed, generation=$generation, failover to $target")
        prefs.edit()
            .putString("active_protocol", target.protocol.name)
            .putInt("fast_index", target.fastIndex)
            .putInt("hard_index", target.hardIndex)
            .commit()
        sendBroadcast(Intent("org.amnezia.awg.ACTION_FAILOVER_APPLIED").setPackage(packageName))
    }

    /** Stops the core; the service ends and broadcasts "STOPPED" unless a newer start runs. */
    internal fun stopClashService(generation: Long) {
        isStopping = true
        // For example, with a running start of 8, a stop for 7 keeps the gate, while a stop for 8
        // or 9 clears it.
        if (commandGate.startGeneration <= generation) commandGate.startGeneration = -1L
        scope.launch {
            destroyTask()
            shutdownIdleTask()
            // STOPPED is sent only when no newer start took the gate while destroyTask ran.
            if (!commandGate.shouldRun()) sendBroadcast(Intent("STOPPED").setPackage(packageName))
        }
    }

    private fun notification(): Notification {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            // The channel exists only on Android 8 and later, and it is created just once.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                manager.createNotificationChannel(
                    NotificationChannel(CHANNEL_ID, getString(R.string.clash_service_channel), NotificationManager.IMPORTANCE_LOW),
                )
            }
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(getString(R.string.clash_service_notification))
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val TAG = "ClashService"
        const val CHANNEL_ID = "clash_service"
        /**
         * startForeground requires a non-zero id.
         */
        const val NOTIFICATION_ID = 1001
    }
}
