/*
 * Maps each tunnel name to name.conf in filesDir. enumerate lists the names by stripping the
 * suffix, create and save write the Config text, and load parses a file back through Config.parse.
 */
package org.amnezia.awg.configStore

import android.content.Context
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import org.amnezia.awg.config.Config

/**
 * Keeps one `<name>.conf` file per tunnel in the app's files directory.
 */
class FileConfigStore(private val context: Context) {
    fun enumerate(): Set<String> =
        context.fileList().filter { it.endsWith(".conf") }.map { it.removeSuffix(".conf") }.toSet()

    fun create(name: String, config: Config): Config {
        val file = fileFor(name)
        // createNewFile returns false for an existing file, so create never overwrites a tunnel.
        if (!file.createNewFile()) throw IOException("Configuration file ${file.name} already exists")
        file.writeText(config.toAwgQuickString())
        return config
    }

    /**
     * The stream is closed by use even when parsing throws IllegalArgumentException.
     */
    fun load(name: String): Config = fileFor(name).inputStream().use(Config::parse)

    fun save(name: String, config: Config): Config {
        val file = fileFor(name)
        // save needs the file to exist already; new tunnels go through create.
        if (!file.isFile) throw FileNotFoundException("Configuration file ${file.name} not found")
        file.writeText(config.toAwgQuickString())
        return config
    }

    fun delete(name: String) {
        val file = fileFor(name)
        if (!file.delete()) throw IOException("Cannot delete configuration file ${file.name}")
    }

    private fun fileFor(name: String) = File(context.filesDir, "$name.conf")
}
