/*
 * Single-method listener told whether any tunnel is currently connected.
 */
package org.amnezia.awg.backend

fun interface StatusCallback {
    fun onStatusChanged(isConnected: Boolean)
}
