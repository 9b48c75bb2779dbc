package org.amnezia.awg.backend.session

import android.content.Context
import kotlinx.coroutines.flow.StateFlow
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

class SessionManager(context: Context) {
    data class Credentials(val token: String, val generation: Long)

    // placeholder (mainscreen): token kept in memory until the account part arrives.
    private val mutableState = kotlinx.coroutines.flow.MutableStateFlow<SessionState>(SessionState.SignedOut)
    val state: StateFlow<SessionState> get() = mutableState
    fun currentToken(): String? = (mutableState.value as? SessionState.Authenticated)?.token
    fun credentials(): Credentials? = currentToken()?.let { Credentials(it, 1) }
    suspend fun saveAuthenticated(accessToken: String, user: User) { mutableState.value = SessionState.Authenticated(accessToken, user) }
    suspend fun fetchProfile(): User = error("placeholder")
    suspend fun fetchServices(): List<UserService> = error("placeholder")
    suspend fun logout() { mutableState.value = SessionState.SignedOut }
}
