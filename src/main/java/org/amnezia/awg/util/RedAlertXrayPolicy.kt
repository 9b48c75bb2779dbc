/*
 * Matches a config name by exact, case-sensitive equality with the asset path.
 */
package org.amnezia.awg.util

object RedAlertXrayPolicy {
    const val CONFIG_ASSET = "russia/moscow.yaml"

    fun appliesTo(configName: String): Boolean = configName == CONFIG_ASSET
}
