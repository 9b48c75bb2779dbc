package org.amnezia.awg.config

import java.io.InputStream

/**
 * An awg-quick tunnel config: the [Interface] keys and each [Peer]'s keys as key/value pairs in
 * file order, comments and blank lines dropped.
 */
class Config private constructor(
    private val interfaceKeys: List<Pair<String, String>>,
    private val peers: List<List<Pair<String, String>>>,
) {
    /**
     * Deterministic: the same config always gives the same text, one "Key = value" line per key and
     * Endpoint as host:port ([v6]:port for IPv6).
     */
    fun toAwgQuickString(): String = buildString {
        append("[Interface]\n")
        interfaceKeys.forEach { (key, value) -> append("$key = $value\n") }
        peers.forEach { peer ->
            append("\n[Peer]\n")
            peer.forEach { (key, value) -> append("$key = $value\n") }
        }
    }

    companion object {
        private val endpoint = Regex("""^(\[[0-9A-Fa-f:.]+]|[^\s:\[\]]+):(\d{1,5})$""")

        /**
         * Throws IllegalArgumentException on malformed input: no or a repeated [Interface], an
         * unknown section, a line without "key =", a key outside a section, an Endpoint that is not
         * host:port, or a missing PrivateKey / peer PublicKey.
         */
        @JvmStatic
        fun parse(stream: InputStream): Config {
            var interfaceKeys: MutableList<Pair<String, String>>? = null
            val peers = mutableListOf<MutableList<Pair<String, String>>>()
            var section: MutableList<Pair<String, String>>? = null
            for ((index, raw) in stream.bufferedReader().readLines().withIndex()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                when {
                    line.equals("[Interface]", ignoreCase = true) -> {
                        require(interfaceKeys == null) { "Line ${index + 1}: a second [Interface]" }
                        section = mutableListOf<Pair<String, String>>().also { interfaceKeys = it }
                    }
                    line.equals("[Peer]", ignoreCase = true) -> section = mutableListOf<Pair<String, String>>().also(peers::add)
                    line.startsWith("[") -> throw IllegalArgumentException("Line ${index + 1}: unknown section $line")
                    else -> {
                        val key = line.substringBefore('=', "").trim()
                        require(key.isNotEmpty()) { "Line ${index + 1}: expected key = value" }
                        val keys = requireNotNull(section) { "Line ${index + 1}: $key outside a section" }
                        val value = line.substringAfter('=').trim()
                        if (key.equals("Endpoint", ignoreCase = true)) {
                            val match = requireNotNull(endpoint.find(value)) { "Line ${index + 1}: Endpoint is not host:port" }
                            require(match.groupValues[2].toInt() <= 65535) { "Line ${index + 1}: bad port" }
                        }
                        keys += key to value
                    }
                }
            }
            val found = requireNotNull(interfaceKeys) { "No [Interface] section" }
            require(found.any { it.first.equals("PrivateKey", ignoreCase = true) }) { "[Interface] has no PrivateKey" }
            peers.forEach { peer ->
                require(peer.any { it.first.equals("PublicKey", ignoreCase = true) }) { "[Peer] has no PublicKey" }
            }
            return Config(found, peers)
        }
    }
}
