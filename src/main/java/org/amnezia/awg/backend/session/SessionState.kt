/*
 * Session is in one of three states: signed out, expired, or authenticated with a token and a user
 * that may be null.
 */
package org.amnezia.awg.backend.session

import org.amnezia.awg.backend.api.User

sealed class SessionState {
    object SignedOut : SessionState()
    data class Authenticated(val token: String, val user: User?) : SessionState()
    object SessionExpired : SessionState()
}
