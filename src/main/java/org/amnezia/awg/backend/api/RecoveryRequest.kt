/*
 * Wraps one email string, typed as non-null and with no default.
 */
package org.amnezia.awg.backend.api

data class RecoveryRequest(val email: String)
