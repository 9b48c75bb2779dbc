/*
 * Carries remote settings: three fields stay raw, unparsed JsonElement trees, and every field is
 * nullable with a null default.
 */
package org.amnezia.awg.worker

import com.google.gson.JsonElement

data class RemoteSettings(
    val key_urls: JsonElement? = null,
    val settings_servers: JsonElement? = null,
    val configuration_mirrors: JsonElement? = null,
    val censorship_level: String? = null,
    val marquee_text: String? = null
)
