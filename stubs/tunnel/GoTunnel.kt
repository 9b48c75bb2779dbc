/*
 * Stands in for the native Go tunnel library that GoBackend reaches through JNI. It keeps each
 * tunnel's up/down state and byte counters in memory; no packets are moved, so the counters grow
 * only through count().
 */
package org.amnezia.awg.stubs.tunnel

object GoTunnel {
    class Counters(val rxBytes: Long, val txBytes: Long, val lastHandshakeMs: Long)

    private class Device(val upAtMs: Long) {
        var rx = 0L
        var tx = 0L
    }

    private val devices = HashMap<Int, Device>()
    private var nextHandle = 0

    /** Brings a tunnel up with its awg-quick settings and returns its handle. */
    @Synchronized
    fun turnOn(name: String, settings: String): Int {
        require(settings.contains("[Interface]")) { "No [Interface] in the settings of $name" }
        devices[nextHandle] = Device(System.currentTimeMillis())
        return nextHandle++
    }

    @Synchronized
    fun turnOff(handle: Int) {
        devices.remove(handle)
    }

    /** Null for a handle that is not up. */
    @Synchronized
    fun counters(handle: Int): Counters? =
        devices[handle]?.let { Counters(it.rx, it.tx, it.upAtMs) }

    /** Traffic that passed through the tunnel. */
    @Synchronized
    fun count(handle: Int, rxBytes: Long, txBytes: Long) {
        devices[handle]?.apply {
            rx += rxBytes
            tx += txBytes
        }
    }

    fun version(): String = "stand-in"
}
