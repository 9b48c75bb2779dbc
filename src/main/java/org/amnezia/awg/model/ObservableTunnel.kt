package org.amnezia.awg.model

import androidx.databinding.BaseObservable
import org.amnezia.awg.backend.Statistics
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config

class ObservableTunnel internal constructor(
    private val manager: TunnelManager,
    name: String,
    config: Config?,
    state: Tunnel.State,
) : BaseObservable(), Tunnel {
    val tunnelName: String = name
    var state: Tunnel.State = state
        private set
    val statistics: Statistics? get() = null

    override val name: String get() = tunnelName
    override fun onStateChange(newState: Tunnel.State) { state = newState }
    suspend fun setStateAsync(state: Tunnel.State): Tunnel.State = state.also { this.state = it }
    private var config: Config? = config
    suspend fun getConfigAsync(): Config = config ?: Config()
    suspend fun setConfigAsync(config: Config): Config = config.also { this.config = it }
}
