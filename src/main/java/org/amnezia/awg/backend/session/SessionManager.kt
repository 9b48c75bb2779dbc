package org.amnezia.awg.backend.session

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

class SessionManager(context: Context) {
    data class Credentials(val token: String, val generation: Long)

    val state: StateFlow<SessionState> = kotlinx.coroutines.flow.MutableStateFlow(SessionState.SignedOut)
    fun currentToken(): String? = null
    fun credentials(): Credentials? = TODO()
    suspend fun saveAuthenticated(accessToken: String, user: User): Unit = TODO()
    suspend fun fetchProfile(): User = TODO()
    suspend fun fetchServices(): List<UserService> = TODO()
    suspend fun logout(): Unit = TODO()
}
