/*
 * Turns key filenames into zero-based slot numbers and spreads a list of names over distinct
 * slots, so each numbered file keeps its own slot where it can.
 */
package org.amnezia.awg.util

object RemoteKeySlotPolicy {
    /**
     * Matches only "client" or "config" plus digits, in any case, with at most one alphanumeric
     * extension, such as "Client12.conf".
     */
    private val numberedKey = Regex("""(?i)^(?:client|config)(\d+)(?:\.[a-z0-9]+)?$""")

    /**
     * Uses the part after the last '/', trimmed, and shifts the number down by one:
     * "keys/config3.conf" gives 2, while "client0", digits too large for an Int, or a non-matching
     * name give null.
     */
    fun canonicalSlot(filename: String): Int? =
        numberedKey.matchEntire(filename.substringAfterLast('/').trim())
            ?.groupValues?.getOrNull(1)
            ?.toIntOrNull()
            ?.takeIf { it > 0 }
            ?.minus(1)

    // Keeps each file's numbered slot when still free, otherwise hands out the lowest unused one.
    fun assign(filenames: List<String>): List<Int> {
        val used = mutableSetOf<Int>()
        var nextFree = 0
        return filenames.map { filename ->
            val desired = canonicalSlot(filename)
            // A repeated slot makes add return false, so the duplicate falls through to a free
            // slot: ["client2", "client2", "x"] gives [1, 0, 2].
            if (desired != null && used.add(desired)) return@map desired
            while (nextFree in used) nextFree++
            used += nextFree
            // Postfix increment returns the slot just reserved and moves the cursor past it.
            nextFree++
        }
    }
}
