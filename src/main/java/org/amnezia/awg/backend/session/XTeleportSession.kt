package org.amnezia.awg.backend.session

import android.content.Context

object XTeleportSession {
    class RememberedCredentials(context: Context) {
        suspend fun save(login: String, password: String) = Unit
        suspend fun clear() = Unit
    }

    lateinit var manager: SessionManager
        private set
    lateinit var userData: UserDataRepository
        private set
    lateinit var rememberedCredentials: RememberedCredentials
        private set

    // placeholder (mainscreen): until the account part arrives.
    fun initialize(context: Context) {
        manager = SessionManager(context)
        userData = UserDataRepository()
        rememberedCredentials = RememberedCredentials(context)
    }
    suspend fun logout() = manager.logout()
}
