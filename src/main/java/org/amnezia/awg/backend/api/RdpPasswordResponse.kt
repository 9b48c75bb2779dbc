/*
 * Holds a password that may be null, so readers must check it.
 */
package org.amnezia.awg.backend.api

data class RdpPasswordResponse(val password: String?)
