package org.amnezia.awg.util

import android.content.Context

/**
 * The connection command generation and whether its command wants a connection, persisted in
 * "xteleport_prefs" (connection_generation is a Long). Each command takes the next generation, so
 * a command carrying an older one has been superseded.
 */
object ConnectionCommandStore {
    private const val PREFS = "xteleport_prefs"
    private const val KEY_GENERATION = "connection_generation"
    private const val KEY_DESIRED = "connection_desired"

    @Synchronized
    fun next(context: Context, desired: Boolean): Long {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val generation = prefs.getLong(KEY_GENERATION, 0L) + 1
        prefs.edit().putLong(KEY_GENERATION, generation).putBoolean(KEY_DESIRED, desired).commit()
        return generation
    }

    fun current(context: Context): Long =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong(KEY_GENERATION, 0L)

    /** Whether the command of the current generation wants a connection. */
    fun desired(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_DESIRED, false)
}
