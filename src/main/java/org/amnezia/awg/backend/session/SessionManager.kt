/*
 * Owns the sign-in state as a StateFlow that starts from what SharedPreferences holds, and adds
 * the stored token as a Bearer header to the profile and services calls. saveAuthenticated and
 * logout each raise a generation counter under the instance lock. authorized reads the token and
 * the generation together. On a 401, expire compares that captured generation with the current
 * one, so a reply to an older session cannot clear a newer one.
 */
package org.amnezia.awg.backend.session

import android.content.Context
import com.google.gson.Gson
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.backend.api.XTeleportClient
import retrofit2.HttpException

/**
 * The token and user are kept in SharedPreferences, so a restart starts Authenticated. A 401 from
 * fetchProfile or fetchServices expires the session, unless a newer login happened meanwhile.
 */
class SessionManager(context: Context) {
    /**
     * Pairs a token with the generation that was current when it was read.
     */
    data class Credentials(val token: String, val generation: Long)

    private val prefs = context.getSharedPreferences("xteleport_session", Context.MODE_PRIVATE)
    private val gson = Gson()
    /**
     * Lives only in memory and restarts at 0 with each instance, so it only orders changes within
     * one process. Every read and write happens under this object's lock.
     */
    private var generation = 0L
    /**
     * If a token is stored, the state starts as Authenticated. A missing or unparseable user
     * becomes null instead of failing construction.
     */
    private val mutableState = MutableStateFlow<SessionState>(
        prefs.getString(TOKEN, null)?.let { token ->
            SessionState.Authenticated(token, runCatching { gson.fromJson(prefs.getString(USER, null), User::class.java) }.getOrNull())
        } ?: SessionState.SignedOut
    )
    val state: StateFlow<SessionState> = mutableState.asStateFlow()

    /**
     * Null in both SignedOut and SessionExpired.
     */
    fun currentToken(): String? = (state.value as? SessionState.Authenticated)?.token

    /**
     * Locked so the token and the generation come from the same moment. Otherwise a logout between
     * the two reads could pair an old token with the new generation, and a 401 on it would then
     * expire the wrong session.
     */
    @Synchronized
    fun credentials(): Credentials? = currentToken()?.let { Credentials(it, generation) }

    suspend fun saveAuthenticated(accessToken: String, user: User) {
        synchronized(this) {
            // Raised before the new state is published, so any call already running now holds an
            // older generation.
            generation++
            prefs.edit().putString(TOKEN, accessToken).putString(USER, gson.toJson(user)).apply()
            mutableState.value = SessionState.Authenticated(accessToken, user)
        }
    }

    suspend fun fetchProfile(): User = authorized { XTeleportClient.api.getProfile(it) }

    suspend fun fetchServices(): List<UserService> = authorized { XTeleportClient.api.getServices(it) }

    /**
     * Clears both stored keys and raises the generation, so a late 401 from an earlier call is
     * ignored.
     */
    suspend fun logout() {
        synchronized(this) {
            generation++
            prefs.edit().clear().apply()
            mutableState.value = SessionState.SignedOut
        }
    }

    /**
     * Throws IllegalStateException when no token is held. On a 401 it expires the captured
     * generation and rethrows. Any other failure passes through unchanged. The call itself runs
     * outside the lock.
     */
    private suspend fun <T> authorized(call: suspend (String) -> T): T {
        val credentials = credentials() ?: throw IllegalStateException("Not signed in")
        try {
            return call("Bearer ${credentials.token}")
        } catch (e: HttpException) {
            if (e.code() == 401) expire(credentials.generation)
            throw e
        }
    }

    @Synchronized
    private fun expire(expiredGeneration: Long) {
        // Example: a call starts at generation 3, a new login raises it to 4, and the old call
        // then gets a 401. expire(3) returns here and the new session stays.
        if (expiredGeneration != generation) return
        prefs.edit().clear().apply()
        // Storage is already cleared, so a later process start finds no token and begins
        // SignedOut.
        mutableState.value = SessionState.SessionExpired
    }

    private companion object {
        const val TOKEN = "access_token"
        const val USER = "user"
    }
}
