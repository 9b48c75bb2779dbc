/*
 * Stands in for the native Go tunnel library that GoBackend reaches through JNI. It keeps each
 * tunnel's up/down state in memory; no packets are moved, so the byte counters stay zero.
 */
package org.amnezia.awg.stubs.tunnel

object GoTunnel {
    class Counters(val rxBytes: Long, val txBytes: Long, val lastHandshakeMs: Long)

    /** Handle to the time the tunnel came up. */
    private val upSinceByHandle = HashMap<Int, Long>()
    private var nextHandle = 0

    /** Brings a tunnel up with its awg-quick settings and returns its handle. */
    @Synchronized
    fun turnOn(name: String, settings: String): Int {
        require(settings.contains("[Interface]")) { "No [Interface] in the settings of $name" }
        upSinceByHandle[nextHandle] = System.currentTimeMillis()
        return nextHandle++
    }

    @Synchronized
    fun turnOff(handle: Int) {
        upSinceByHandle.remove(handle)
    }

    /** Null for a handle that is not up. */
    @Synchronized
    fun counters(handle: Int): Counters? =
        upSinceByHandle[handle]?.let { Counters(0L, 0L, it) }

    fun version(): String = "stand-in"
}
