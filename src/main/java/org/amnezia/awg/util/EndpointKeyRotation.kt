package org.amnezia.awg.util

object EndpointKeyRotation {
    /**
     * One payload per key, in first-seen key order. When the server offers several payloads for
     * one key, the first whose content is not already installed under that key wins, so a new
     * install rotates away from the current key; if all are installed, the first is kept.
     */
    fun <T> select(
        payloads: List<T>,
        existing: Map<String, Set<String>>,
        keyOf: (T) -> String,
        normalized: (T) -> String,
    ): List<T> = payloads.groupBy(keyOf).map { (key, group) ->
        if (group.size == 1) return@map group.first()
        val installed = existing[key].orEmpty()
        group.firstOrNull { normalized(it) !in installed } ?: group.first()
    }
}
