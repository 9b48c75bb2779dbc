package org.amnezia.awg.worker

import okhttp3.OkHttpClient

class SettingsMirrorTransport(private val client: OkHttpClient) {
    fun fetch(endpoint: String, cachedJson: String?, cachedETag: String?): SettingsDocument = TODO()
    fun parse(json: String): SettingsDocument = TODO()
    fun loadKeyUrls(endpoints: List<String>, onDocument: (String, SettingsDocument) -> Unit): List<String> = TODO()

    companion object {
        fun isConfiguration(filename: String, body: String): Boolean = TODO()
    }
}
