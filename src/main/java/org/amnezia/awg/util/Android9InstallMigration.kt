package org.amnezia.awg.util

import android.content.Context

object Android9InstallMigration {
    fun runIfNeeded(context: Context) = Unit
}
