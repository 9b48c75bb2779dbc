package org.amnezia.awg.util

import android.content.Context
import com.google.gson.Gson
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.session.UserData

/**
 * Keeps the last user and services the server returned, so the account shows at once after a
 * restart or a new login of the same user.
 */
object XTeleportBillingCache {
    private const val PREFS = "xteleport_billing_cache"
    private const val KEY = "user_data"

    fun load(context: Context): UserData? {
        val json = prefs(context).getString(KEY, null) ?: return null
        return runCatching { Gson().fromJson(json, UserData::class.java) }.getOrNull()
    }

    fun save(context: Context, user: User, services: List<UserService>) {
        prefs(context).edit().putString(KEY, Gson().toJson(UserData(user, services))).apply()
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY).apply()
    }

    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
