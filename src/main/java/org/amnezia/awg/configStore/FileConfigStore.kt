package org.amnezia.awg.configStore

import android.content.Context
import org.amnezia.awg.config.Config

class FileConfigStore(context: Context) {
    fun enumerate(): Set<String> = TODO()
    fun create(name: String, config: Config): Config = TODO()
    fun load(name: String): Config = TODO()
    fun save(name: String, config: Config): Config = TODO()
    fun delete(name: String): Unit = TODO()
}
