package org.amnezia.awg.config

import java.io.InputStream

class Config {
    fun toAwgQuickString(): String = TODO()

    companion object {
        @JvmStatic
        fun parse(stream: InputStream): Config = Config()
    }
}
