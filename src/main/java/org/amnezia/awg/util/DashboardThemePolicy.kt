/*
 * Chooses between the day and night dashboard theme from a saved mode ("auto", "day" or "night")
 * and, in auto mode, the current hour. The choice is applied through AppCompatDelegate's app-wide
 * default night mode. toggle and resetToAuto write the new mode to shared preferences first and
 * then apply it, while apply only reads the saved mode.
 */
package org.amnezia.awg.util

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate
import java.util.Calendar

object DashboardThemePolicy {
    const val PREFS_NAME = "xteleport_prefs"
    const val KEY_THEME_MODE = "dashboard_theme_mode"

    const val MODE_AUTO = "auto"
    const val MODE_DAY = "day"
    const val MODE_NIGHT = "night"

    const val DAY_START_HOUR = 7
    const val NIGHT_START_HOUR = 20

    /**
     * Night covers hours 20–23 and 0–6. For example, 6 is night, 7 is day and 20 is night.
     */
    fun isNightHour(hourOfDay: Int): Boolean =
        hourOfDay < DAY_START_HOUR || hourOfDay >= NIGHT_START_HOUR

    /**
     * Null or any unrecognised saved value falls back to the hour-based schedule.
     */
    fun resolveNightMode(savedMode: String?, hourOfDay: Int): Boolean = when (savedMode) {
        MODE_DAY -> false
        MODE_NIGHT -> true
        else -> isNightHour(hourOfDay)
    }

    fun toggledMode(currentlyNight: Boolean): String =
        if (currentlyNight) MODE_DAY else MODE_NIGHT

    fun savedMode(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_THEME_MODE, MODE_AUTO)
            ?: MODE_AUTO

    fun isNightActive(context: Context): Boolean {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        return resolveNightMode(savedMode(context), hour)
    }

    fun apply(context: Context): Boolean {
        val night = isNightActive(context)
        applyDelegateMode(night)
        return night
    }

    fun toggle(context: Context): Boolean {
        // The mode saved is the opposite of what is currently shown, so in auto mode at 22:00 it
        // saves "day". From then on the hour no longer matters until resetToAuto.
        val newMode = toggledMode(isNightActive(context))
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME_MODE, newMode)
            .apply()
        val nowNight = newMode == MODE_NIGHT
        applyDelegateMode(nowNight)
        return nowNight
    }

    fun resetToAuto(context: Context): Boolean {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME_MODE, MODE_AUTO)
            .apply()
        // SharedPreferences apply() updates the in-memory values at once, so this read already
        // sees "auto".
        return apply(context)
    }

    private fun applyDelegateMode(isNight: Boolean) {
        val target = if (isNight) {
            AppCompatDelegate.MODE_NIGHT_YES
        } else {
            AppCompatDelegate.MODE_NIGHT_NO
        }
        // The delegate is set only on a change, since setting the default night mode can recreate
        // running activities.
        if (AppCompatDelegate.getDefaultNightMode() != target) {
            AppCompatDelegate.setDefaultNightMode(target)
        }
    }
}
