/*
 * Request body holding one email string.
 */
package org.amnezia.awg.backend.api

data class ForgotPasswordRequest(val email: String)
