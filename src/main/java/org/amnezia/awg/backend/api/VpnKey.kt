/*
 * Describes one VPN key: name, URL, content and type are required, while file and version metadata
 * are optional.
 */
package org.amnezia.awg.backend.api

data class VpnKey(
    val name: String,
    val filename: String? = null,
    val url: String,
    val content: String,
    val type: String,
    val modified_at: String? = null,
    val modified_unix: String? = null,
    val version: String? = null,
    val etag: String? = null
)
