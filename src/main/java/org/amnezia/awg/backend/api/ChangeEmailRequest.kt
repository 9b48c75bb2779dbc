/*
 * Request body for changing the account email, confirmed by the current password.
 */
package org.amnezia.awg.backend.api

data class ChangeEmailRequest(
    val new_email: String,
    val current_password: String
)
