package org.amnezia.awg.model

import org.amnezia.awg.config.Config
import org.amnezia.awg.configStore.FileConfigStore

// placeholder (mainscreen): in-memory tunnels until the tunnels part arrives.
class TunnelManager(private val configStore: FileConfigStore) {
    private val tunnels = sortedMapOf<String, ObservableTunnel>()

    /** Tunnels sorted by name, looked up with get(name). */
    class TunnelList(private val map: Map<String, ObservableTunnel>) : Iterable<ObservableTunnel> {
        operator fun get(name: String): ObservableTunnel? = map[name]
        override fun iterator(): Iterator<ObservableTunnel> = map.values.toList().iterator()
    }

    fun onCreate() = Unit
    suspend fun getTunnels(): TunnelList = TunnelList(tunnels.toMap())
    suspend fun create(name: String, config: Config?): ObservableTunnel {
        require(name !in tunnels) { "Tunnel $name already exists" }
        return ObservableTunnel(this, name, config, org.amnezia.awg.backend.Tunnel.State.DOWN).also { tunnels[name] = it }
    }
    suspend fun delete(tunnel: ObservableTunnel) { tunnels.remove(tunnel.name) }
}
