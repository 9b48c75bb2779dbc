/*
 * Fields taken by AuthGateway.register: username, password and language are required, the other
 * six may be null, and none has a default.
 */
package org.amnezia.awg.backend.api

data class RegisterRequest(
    val username: String,
    val email: String?,
    val password: String,
    val telegram: String?,
    val whatsapp: String?,
    val usdtTrc20: String?,
    val usdtSolana: String?,
    val language: String,
    val promo_code: String?,
)
