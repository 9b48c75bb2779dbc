/*
 * True only if some delay exceeds zero; an empty list yields false.
 */
package org.amnezia.awg.util

internal object RedAlertTotalPolicy {
    fun hasReachableProxy(delaysMillis: List<Int>): Boolean =
        delaysMillis.isNotEmpty() && delaysMillis.any { it > 0 }
}
