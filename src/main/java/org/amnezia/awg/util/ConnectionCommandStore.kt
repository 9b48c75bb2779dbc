package org.amnezia.awg.util

import android.content.Context

object ConnectionCommandStore {
    fun next(context: Context, desired: Boolean): Long = TODO()
    fun current(context: Context): Long = TODO()
}
