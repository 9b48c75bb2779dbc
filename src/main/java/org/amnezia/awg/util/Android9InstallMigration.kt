package org.amnezia.awg.util

import android.content.Context

object Android9InstallMigration {
    /** This build keeps nothing from an earlier install that needs migrating. */
    fun runIfNeeded(context: Context) = Unit
}
