/*
 * Reads a bundled asset as UTF-8 text, and use closes the stream. It then encodes that text back
 * to bytes so Config.parse can read it as a stream.
 */
package org.amnezia.awg.fragment

import java.io.ByteArrayInputStream
import java.io.InputStreamReader
import org.amnezia.awg.config.Config

internal suspend fun TunnelListFragment.loadLocalConfig(assetName: String): Config {
    val configText = requireContext().assets.open(assetName).use { stream ->
        InputStreamReader(stream, Charsets.UTF_8).readText()
    }
    return Config.parse(ByteArrayInputStream(configText.toByteArray(Charsets.UTF_8)))
}
