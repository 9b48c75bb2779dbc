/*
 * Wraps one service_id string in an immutable data class.
 */
package org.amnezia.awg.backend.api

data class RdpPasswordChangeRequest(val service_id: String)
