package org.amnezia.awg.util

import android.content.Context
import java.io.File

class ToolsInstaller(context: Context, rootShell: RootShell) {
    companion object {
        val RULES_DIR: File get() = File(System.getProperty("java.io.tmpdir"), "rules")
    }
}
