/*
 * Holds a config's text together with a label of its origin.
 */
package org.amnezia.awg.util

data class XrayConfigSource(
    val source: String,
    val content: String,
)
