/*
 * Stands in for the native proxy core (a Go library) that ClashService drives. It starts and stops
 * one core at a time for the proxy YAML it is given, rejecting a config without proxies, and counts
 * the traffic reported through count(); no packets are moved.
 */
package org.amnezia.awg.stubs.proxycore

object ProxyCore {
    private var config: String? = null
    private var rx = 0L
    private var tx = 0L
    private var nextDescriptor = 100

    /** Starts the core for [config] and returns the descriptor of its TUN device. */
    @Synchronized
    fun start(config: String): Int {
        require(hasProxies(config)) { "The config has no proxies" }
        this.config = config
        rx = 0L
        tx = 0L
        return nextDescriptor++
    }

    @Synchronized
    fun stop() {
        config = null
    }

    @Synchronized
    fun isRunning(): Boolean = config != null

    /** Bytes received and sent since the core started. */
    @Synchronized
    fun traffic(): Pair<Long, Long> = rx to tx

    /** Traffic that passed through the core; ignored while it is stopped. */
    @Synchronized
    fun count(rxBytes: Long, txBytes: Long) {
        if (config == null) return
        rx += rxBytes
        tx += txBytes
    }

    /** A top-level `proxies:` list with at least one item naming a `server:`. */
    private fun hasProxies(config: String): Boolean {
        val lines = config.lines()
        val start = lines.indexOfFirst { it.trimEnd() == "proxies:" }
        if (start < 0) return false
        return lines.drop(start + 1)
            .takeWhile { it.isBlank() || it[0].isWhitespace() || it[0] == '-' }
            .any { it.trim().removePrefix("-").trim().startsWith("server:") }
    }
}
