package org.amnezia.awg.backend

/**
 * Byte counters of one tunnel; the no-argument form is all zero.
 */
class Statistics(private val rxBytes: Long = 0L, private val txBytes: Long = 0L) {
    fun totalRx(): Long = rxBytes
    fun totalTx(): Long = txBytes
}
