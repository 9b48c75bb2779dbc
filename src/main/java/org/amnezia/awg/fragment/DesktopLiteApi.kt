package org.amnezia.awg.fragment

import android.content.Context

/**
 * Local store of this device's decoy device keys and the credential generation they were made for.
 */
class DesktopLiteApi(context: Context) {
    private val prefs = context.getSharedPreferences("desktop_lite", Context.MODE_PRIVATE)

    val generation: Long get() = prefs.getLong("generation", -1L)
    val deviceKeys: Set<String> get() = prefs.getStringSet("device_keys", null).orEmpty()

    fun saveDevices(generation: Long, keys: Set<String>) {
        prefs.edit().putLong("generation", generation).putStringSet("device_keys", keys).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
