package org.amnezia.awg.util

import android.content.Context

object AppLanguage {
    fun current(context: Context): String = TODO()
    fun localizedContext(context: Context): Context = TODO()
}
