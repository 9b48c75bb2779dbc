package org.amnezia.awg.util

import android.content.Context
import java.util.Locale

/** The app language: the saved choice, else a supported system language, else "en" (as Application.attachBaseContext). */
object AppLanguage {
    private val supported = setOf("en", "ru", "de", "fa", "fr", "tr", "zh")

    fun current(context: Context): String {
        val saved = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE).getString("app_language", null)
        val system = Locale.getDefault().language
        return saved ?: if (system in supported) system else "en"
    }

    fun localizedContext(context: Context): Context {
        val locale = when (val lang = current(context)) {
            "fa" -> Locale("fa", "IR")
            "tr" -> Locale("tr", "TR")
            "zh" -> Locale("zh", "CN")
            else -> Locale(lang)
        }
        val config = android.content.res.Configuration(context.resources.configuration)
        config.setLocale(locale)
        return context.createConfigurationContext(config)
    }
}
