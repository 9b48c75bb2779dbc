/*
 * Process-wide holder for the session objects. initialize builds the SessionManager, the
 * UserDataRepository, the RememberedCredentials store and an AuthRepository built on the Retrofit
 * gateway. Reading any lateinit property before initialize throws, and calling initialize again
 * replaces all four.
 */
package org.amnezia.awg.backend.session

import android.content.Context
import org.amnezia.awg.backend.api.XTeleportClient

object XTeleportSession {
    class RememberedCredentials(context: Context) {
        private val prefs = context.getSharedPreferences("xteleport_credentials", Context.MODE_PRIVATE)

        suspend fun save(login: String, password: String) {
            prefs.edit().putString("login", login).putString("password", password).apply()
        }

        suspend fun clear() {
            prefs.edit().clear().apply()
        }
    }

    lateinit var manager: SessionManager
        private set
    lateinit var userData: UserDataRepository
        private set
    lateinit var rememberedCredentials: RememberedCredentials
        private set
    internal lateinit var auth: AuthRepository
        private set

    fun initialize(context: Context) {
        // The application context is used so the stored objects never hold on to a shorter-lived
        // context passed in.
        val appContext = context.applicationContext
        manager = SessionManager(appContext)
        userData = UserDataRepository()
        rememberedCredentials = RememberedCredentials(appContext)
        // Built last because it takes the manager and userData created above.
        auth = AuthRepository(XTeleportClient.gateway, manager, userData)
    }

    /**
     * Only the SessionManager is signed out; userData and the remembered credentials keep their
     * contents.
     */
    suspend fun logout() {
        manager.logout()
    }
}
