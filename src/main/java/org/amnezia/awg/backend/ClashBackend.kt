/*
 * Acts as a Backend that does not run tunnels itself and instead sends START and STOP intents to
 * ClashService. Before each intent is built, ConnectionCommandStore.next hands out a generation,
 * with true for a start and false for a stop, and that value travels with the intent as
 * connection_generation. A start picks a config index from the tunnel name through
 * XrayConfigIndex. Connection status comes back in through notifyStatusChanged, which forwards it
 * to the callback registered by setStatusCallback.
 */
package org.amnezia.awg.backend

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import org.amnezia.awg.config.Config
import org.amnezia.awg.util.ConnectionCommandStore
import org.amnezia.awg.util.XrayConfigIndex

class ClashBackend(private val context: Context) : Backend {
    private val TAG = "ClashBackend"
    /**
     * Only notifyStatusChanged reads this, and while it is null those status updates are dropped.
     */
    private var statusCallback: StatusCallback? = null

    /**
     * These answers are fixed and never depend on the service, so callers learn the state only
     * from what setState returns.
     */
    override fun getRunningTunnelNames(): Set<String> = emptySet()

    override fun getState(tunnel: Tunnel): Tunnel.State = Tunnel.State.DOWN

    override fun getStatistics(tunnel: Tunnel): Statistics = Statistics()

    override fun getVersion(): String = "Xray/Clash Meta"

    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        return try {
            when (state) {
                Tunnel.State.UP -> {
                    startClashService(tunnel, config)
                }
                Tunnel.State.DOWN -> {
                    stopClashService()
                }
                Tunnel.State.TOGGLE -> {
                    toggleClashService(tunnel)
                }
            }
            // The resulting state is reported and returned as soon as the intent is sent, without
            // waiting for the service (a toggle always starts it, so it gives UP); any exception
            // yields DOWN instead.
            val result = if (state == Tunnel.State.TOGGLE) Tunnel.State.UP else state
            tunnel.onStateChange(result)
            result
        } catch (e: Exception) {
            Log.e(TAG, "Failed to set state $state for tunnel ${tunnel.name}", e)
            Tunnel.State.DOWN
        }
    }

    private fun startClashService(tunnel: Tunnel, config: Config?) {
        // The generation is taken before the intent exists, so every start request, including one
        // that later throws, still advances the store.
        val generation = ConnectionCommandStore.next(context, true)
        val intent = Intent(context, ClashService::class.java).apply {
            action = "START"
            // Определяем конфиг по имени туннеля
            putExtra("config_index", getConfigIndex(tunnel))
            // The asset name is one-based: index 0 gives config1.yaml and index 2 gives
            // config3.yaml.
            putExtra("config_asset", "config${getConfigIndex(tunnel) + 1}.yaml")
            putExtra("connection_generation", generation)
        }
        
        // On API 26 and above the service is started with startForegroundService, so it must call
        // startForeground promptly after it starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        Log.i(TAG, "Clash service started for tunnel: ${tunnel.name}")
    }

    private fun stopClashService() {
        val generation = ConnectionCommandStore.next(context, false)
        val intent = Intent(context, ClashService::class.java).apply {
            action = "STOP"
            putExtra("connection_generation", generation)
        }
        
        // A stop also goes through startForegroundService, so the service has to enter the
        // foreground even when it only handles STOP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
        Log.i(TAG, "Clash service stop requested")
    }

    /**
     * The config is not passed on, so a toggle always starts with the config that the tunnel name
     * resolves to.
     */
    private fun toggleClashService(tunnel: Tunnel) {
        // Переключение всегда запускает сервис
        startClashService(tunnel, null)
    }

    private fun getConfigIndex(tunnel: Tunnel): Int = XrayConfigIndex.resolve(tunnel.name)

    override fun setStatusCallback(callback: StatusCallback?) {
        statusCallback = callback
    }

    /**
     * Sends the same STOP intent as stopClashService, with a new generation, but writes no log.
     */
    override fun stopAll() {
        val generation = ConnectionCommandStore.next(context, false)
        val intent = Intent(context, ClashService::class.java).apply {
            action = "STOP"
            putExtra("connection_generation", generation)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    /**
     * This is public and called from outside this class; it does nothing until a callback is set.
     */
    fun notifyStatusChanged(isConnected: Boolean) {
        statusCallback?.onStatusChanged(isConnected)
    }

    override fun getLastHandshake(tunnel: Tunnel): Long = -3L // Нет данных о handshake для Xray
}
