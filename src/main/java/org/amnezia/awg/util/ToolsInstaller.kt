package org.amnezia.awg.util

import android.content.Context
import java.io.File
import org.amnezia.awg.Application

class ToolsInstaller(context: Context, rootShell: RootShell) {
    companion object {
        /** The proxy core's rules directory under the app's files directory. */
        val RULES_DIR: File get() = File(Application.get().filesDir, "rules")
    }
}
