/*
 * Login and password pair, taken as the argument of AuthGateway.login.
 */
package org.amnezia.awg.backend.api

data class LoginRequest(val login: String, val password: String)
