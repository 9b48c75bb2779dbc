/*
 * Runs login and registration one at a time under a single mutex. After a successful backend call,
 * it saves the token and user to the session, seeds user data and schedules a remote-config sync,
 * then returns the response.
 */
package org.amnezia.awg.backend.session

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.amnezia.awg.Application
import org.amnezia.awg.backend.api.AuthResponse
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.RegisterRequest
import org.amnezia.awg.worker.RemoteConfigWorker

class AuthRepository(
    private val gateway: AuthGateway,
    private val sessionManager: SessionManager,
    private val userDataRepository: UserDataRepository,
) {
    private val authMutex = Mutex()

    suspend fun login(request: LoginRequest): AuthResponse = authMutex.withLock {
        persist(gateway.login(request))
    }

    suspend fun register(request: RegisterRequest): AuthResponse = authMutex.withLock {
        persist(gateway.register(request))
    }

    private suspend fun persist(response: AuthResponse): AuthResponse {
        sessionManager.saveAuthenticated(response.accessToken, response.user)
        // Cached services carry over only when the last successful data belongs to the same user
        // id, so logging in as another account starts with an empty list.
        val services = userDataRepository.state.value
            .lastSuccessfulData()
            ?.takeIf { it.user.id == response.user.id }
            ?.services
            .orEmpty()
        userDataRepository.setInitialUser(response.user, services)
        // Scheduling failures are ignored; the auth result is returned anyway.
        runCatching {
            RemoteConfigWorker.scheduleAuthenticatedSync(Application.get())
        }
        return response
    }
}
