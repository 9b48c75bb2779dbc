package org.amnezia.awg.util

object XrayConfigIndex {
    private val numberedConfig = Regex("""(?i)(?:^|[/_])config(\d+)\.ya?ml$""")
    private val numberedName = Regex("""(?i)(?:config|client|xray)(\d+)""")

    /**
     * The result is zero-based, so "config3.yaml" gives 2. Without a positive number in the name,
     * fallbackIndex is used, clamped at 0, and otherwise 0.
     */
    fun resolve(name: String, fallbackIndex: String? = null): Int {
        val number = (numberedConfig.find(name.trim()) ?: numberedName.find(name.trim()))
            ?.groupValues
            ?.getOrNull(1)
            ?.toIntOrNull()
        return number?.takeIf { it > 0 }?.minus(1)
            ?: fallbackIndex?.trim()?.toIntOrNull()?.coerceAtLeast(0)
            ?: 0
    }
}
