package org.amnezia.awg.util

object EndpointKeyRotation {
    fun <T> select(
        payloads: List<T>,
        existing: Map<String, Set<String>>,
        keyOf: (T) -> String,
        normalized: (T) -> String,
    ): List<T> = TODO()
}
