/*
 * Request body holding the current password and the new one.
 */
package org.amnezia.awg.backend.api

data class ChangePasswordRequest(val current_password: String, val new_password: String)
