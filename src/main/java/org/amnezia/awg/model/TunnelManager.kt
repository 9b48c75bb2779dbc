package org.amnezia.awg.model

import org.amnezia.awg.config.Config
import org.amnezia.awg.configStore.FileConfigStore

class TunnelManager(private val configStore: FileConfigStore) {
    /** Tunnels sorted by name, looked up with get(name). */
    class TunnelList : Iterable<ObservableTunnel> {
        operator fun get(name: String): ObservableTunnel? = TODO()
        override fun iterator(): Iterator<ObservableTunnel> = TODO()
    }

    fun onCreate(): Unit = TODO()
    suspend fun getTunnels(): TunnelList = TODO()
    suspend fun create(name: String, config: Config?): ObservableTunnel = TODO()
    suspend fun delete(tunnel: ObservableTunnel): Unit = TODO()
}
