package org.amnezia.awg.worker

import com.google.gson.Gson
import com.google.gson.JsonElement
import java.io.IOException
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Reads settings documents (RemoteSettings JSON) from the settings endpoints and mirrors.
 */
class SettingsMirrorTransport(private val client: OkHttpClient) {
    private val gson = Gson()

    /**
     * Sends the cached ETag as If-None-Match; a 304 answers with the cached JSON. Any other
     * failure throws.
     */
    fun fetch(endpoint: String, cachedJson: String?, cachedETag: String?): SettingsDocument {
        val request = Request.Builder().url(endpoint).get()
            .apply { if (cachedJson != null && cachedETag != null) header("If-None-Match", cachedETag) }
            .build()
        return client.newCall(request).execute().use { response ->
            if (response.code == 304 && cachedJson != null) return parse(cachedJson).copy(etag = cachedETag)
            if (!response.isSuccessful) throw IOException("Settings request failed: HTTP ${response.code}")
            parse(response.body.string()).copy(etag = response.header("ETag"))
        }
    }

    /**
     * Throws on anything that is not a settings JSON object.
     */
    fun parse(json: String): SettingsDocument {
        val settings = gson.fromJson(json, RemoteSettings::class.java)
            ?: throw IOException("Empty settings document")
        return SettingsDocument(
            json = json,
            etag = null,
            mirrors = (settings.settings_servers.strings() + settings.configuration_mirrors.strings()).distinct(),
            settings = settings,
        )
    }

    /**
     * Tries the endpoints in order and returns the key URLs of the first document that lists any.
     * Throws the last error when no endpoint could be read.
     */
    fun loadKeyUrls(endpoints: List<String>, onDocument: (String, SettingsDocument) -> Unit): List<String> {
        var lastError: Exception? = null
        var anyRead = false
        for (endpoint in endpoints) {
            try {
                val document = fetch(endpoint, null, null)
                anyRead = true
                onDocument(endpoint, document)
                val urls = document.settings?.key_urls.strings()
                if (urls.isNotEmpty()) return urls
            } catch (error: Exception) {
                lastError = error
            }
        }
        if (!anyRead && lastError != null) throw lastError
        return emptyList()
    }

    /**
     * A JSON array of strings or a single string; anything else gives no entries.
     */
    private fun JsonElement?.strings(): List<String> = when {
        this == null || isJsonNull -> emptyList()
        isJsonArray -> asJsonArray.filter { it.isJsonPrimitive }.map { it.asString.trim() }.filter(String::isNotEmpty)
        isJsonPrimitive -> listOf(asString.trim()).filter(String::isNotEmpty)
        else -> emptyList()
    }

    companion object {
        private val iniInterface = Regex("""(?m)^\s*\[Interface]\s*$""")
        private val yamlProxy = Regex("""(?m)^\s*(?:-\s+)?(?:proxies|server)\s*:""")
        private val jsonProxy = Regex(""""(?:outbounds|proxies|server)"\s*:""")

        /**
         * Rejects HTML and error pages; accepts an INI config with an [Interface] section, or a
         * YAML/JSON proxy config. A .conf/.ini name must hold the INI form.
         */
        fun isConfiguration(filename: String, body: String): Boolean {
            val text = body.trim()
            if (text.isEmpty() || text.startsWith("<")) return false
            if (iniInterface.containsMatchIn(text)) return true
            val name = filename.lowercase()
            if (name.endsWith(".conf") || name.endsWith(".ini")) return false
            return if (text.startsWith("{")) jsonProxy.containsMatchIn(text) else yamlProxy.containsMatchIn(text)
        }
    }
}
