/*
 * Chooses at most one non-blank config source: packaged content only when
 * RedAlertXrayPolicy.appliesTo(configName) is true, otherwise remote before packaged; blank or
 * null content counts as absent, giving an empty list.
 */
package org.amnezia.awg.util

object XrayConfigSourcePolicy {
    fun select(
        configName: String,
        remoteContent: String?,
        packagedContent: String?,
    ): List<XrayConfigSource> {
        val remote = remoteContent?.takeIf { it.isNotBlank() }
        val packaged = packagedContent?.takeIf { it.isNotBlank() }
        if (RedAlertXrayPolicy.appliesTo(configName)) {
            return listOfNotNull(packaged?.let { XrayConfigSource("packaged/$configName", it) })
        }
        return remote
            ?.let { listOf(XrayConfigSource("remote/$configName", it)) }
            ?: packaged?.let { listOf(XrayConfigSource("packaged/$configName", it)) }
            ?: emptyList()
    }
}
