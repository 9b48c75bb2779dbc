/*
 * Keeps one tunnel's name, its last known state and its lazily loaded config. Every state change
 * goes through setStateAsync: it records the backend in use, loads the config unless the target is
 * DOWN, calls the backend on the IO dispatcher, and passes the returned state to onStateChange.
 * onStateChange notifies only when the state actually differs.
 */
package org.amnezia.awg.model

import androidx.databinding.BaseObservable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Backend
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

/**
 * A stored tunnel whose state changes go through Application.getBackend(); every change notifies
 * observers as a whole-object change.
 */
class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    name: String,
    config: Config?,
    state: Tunnel.State,
) : BaseObservable(), Tunnel {
    val tunnelName: String = name
    var state: Tunnel.State = state
        private set
    private var config: Config? = config
    /**
     * Set on the first setStateAsync call; until then statistics stays null.
     */
    private var backend: Backend? = null

    /** Null while the tunnel is down. */
    val statistics: Statistics?
        get() = backend?.takeIf { state == Tunnel.State.UP }?.getStatistics(this)

    override val name: String get() = tunnelName

    override fun onStateChange(newState: Tunnel.State) {
        if (state == newState) return
        state = newState
        notifyChange()
    }

    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State {
        val backend = Application.getBackend().also { this.backend = it }
        val config = if (state == Tunnel.State.DOWN) null else getConfigAsync()
        return withContext(Dispatchers.IO) { backend.setState(this@ObservableTunnel, state, config) }
            .also(::onStateChange)
    }

    /**
     * The first call loads the config through the manager and caches it; later calls return the
     * cached value with no I/O.
     */
    suspend fun getConfigAsync(): Config = config ?: manager.loadConfig(tunnelName).also { config = it }

    /** Saves [config]; a running tunnel is brought up again with it. */
    suspend fun setConfigAsync(config: Config): Config {
        manager.saveConfig(tunnelName, config)
        this.config = config
        // Applying UP again is how the new config reaches a running backend.
        if (state == Tunnel.State.UP) setStateAsync(Tunnel.State.UP)
        return config
    }
}
