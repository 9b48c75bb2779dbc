package org.amnezia.awg.backend

class Statistics {
    fun totalRx(): Long = TODO()
    fun totalTx(): Long = TODO()
}
