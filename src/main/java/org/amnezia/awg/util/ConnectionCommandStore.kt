package org.amnezia.awg.util

import android.content.Context

object ConnectionCommandStore {
    private fun prefs(context: Context) = context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
    fun next(context: Context, desired: Boolean): Long =
        (current(context) + 1).also { prefs(context).edit().putLong("connection_generation", it).apply() }
    fun current(context: Context): Long = prefs(context).getLong("connection_generation", 0L)
}
