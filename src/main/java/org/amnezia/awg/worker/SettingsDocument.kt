/*
 * A fetched settings JSON with its ETag, mirror URLs and parsed settings.
 */
package org.amnezia.awg.worker

data class SettingsDocument(
    val json: String,
    val etag: String?,
    val mirrors: List<String>,
    val settings: RemoteSettings?,
)
