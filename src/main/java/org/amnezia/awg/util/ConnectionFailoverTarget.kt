/*
 * Groups a recovery protocol with two index values, named fast and hard.
 */
package org.amnezia.awg.util

internal data class ConnectionFailoverTarget(
    val protocol: RecoveryProtocol,
    val fastIndex: Int,
    val hardIndex: Int,
)
