/*
 * Owns the in-memory list of tunnels. Config reads, writes, creation and deletion through
 * FileConfigStore run on Dispatchers.IO. onCreate must run first: it fills the list from the
 * stored names, all DOWN and without a config. create and delete each call the store before they
 * change the list.
 */
package org.amnezia.awg.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.config.Config
import org.amnezia.awg.configStore.FileConfigStore

class TunnelManager(private val configStore: FileConfigStore) {
    /** Tunnels sorted by name, looked up with get(name). */
    class TunnelList : Iterable<ObservableTunnel> {
        /**
         * The map backs every accessor and also serves as their lock. The iterator walks a copied
         * list, so callers can loop while tunnels are added or removed.
         */
        private val tunnels = sortedMapOf<String, ObservableTunnel>()

        operator fun get(name: String): ObservableTunnel? = synchronized(tunnels) { tunnels[name] }
        override fun iterator(): Iterator<ObservableTunnel> = synchronized(tunnels) { tunnels.values.toList() }.iterator()

        /**
         * Entries are keyed by name, so adding a name that is already present replaces the old
         * entry.
         */
        internal fun add(tunnel: ObservableTunnel) = synchronized(tunnels) { tunnels[tunnel.name] = tunnel }
        internal fun remove(tunnel: ObservableTunnel) = synchronized(tunnels) { tunnels.remove(tunnel.name) }
    }

    private val tunnels = TunnelList()

    /** Loads the stored tunnels; configs are read when first asked for. */
    fun onCreate() {
        configStore.enumerate().forEach { tunnels.add(ObservableTunnel(this, it, null, Tunnel.State.DOWN)) }
    }

    suspend fun getTunnels(): TunnelList = tunnels

    /** Throws IllegalArgumentException for a name that is not a plain file name or is taken. */
    suspend fun create(name: String, config: Config): ObservableTunnel {
        // For example, "home-1" passes, while "my tunnel" with its space or "a/b" with its slash
        // fails before anything is written.
        require(NAME.matches(name)) { "Invalid tunnel name: $name" }
        require(tunnels[name] == null) { "Tunnel $name already exists" }
        val saved = withContext(Dispatchers.IO) { configStore.create(name, config) }
        return ObservableTunnel(this, name, saved, Tunnel.State.DOWN).also(tunnels::add)
    }

    suspend fun delete(tunnel: ObservableTunnel) {
        // The tunnel is brought down before its config is deleted; if bringing it down throws,
        // nothing is deleted.
        if (tunnel.state != Tunnel.State.DOWN) tunnel.setStateAsync(Tunnel.State.DOWN)
        withContext(Dispatchers.IO) { configStore.delete(tunnel.name) }
        tunnels.remove(tunnel)
    }

    internal suspend fun loadConfig(name: String): Config = withContext(Dispatchers.IO) { configStore.load(name) }

    internal suspend fun saveConfig(name: String, config: Config): Config =
        withContext(Dispatchers.IO) { configStore.save(name, config) }

    private companion object {
        val NAME = Regex("[a-zA-Z0-9_=+.-]+")
    }
}
