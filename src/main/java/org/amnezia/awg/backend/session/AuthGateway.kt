/*
 * Declares two suspending calls, login and register, and each returns an AuthResponse.
 * XTeleportClient.gateway implements both by forwarding to the Retrofit API.
 */
package org.amnezia.awg.backend.session

import org.amnezia.awg.backend.api.AuthResponse
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.RegisterRequest

interface AuthGateway {
    suspend fun login(request: LoginRequest): AuthResponse
    suspend fun register(request: RegisterRequest): AuthResponse
}
