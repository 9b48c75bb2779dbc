package org.amnezia.awg.backend.session

import android.content.Context

object XTeleportSession {
    class RememberedCredentials(context: Context) {
        suspend fun save(login: String, password: String): Unit = TODO()
        suspend fun clear(): Unit = TODO()
    }

    lateinit var manager: SessionManager
        private set
    lateinit var userData: UserDataRepository
        private set
    lateinit var rememberedCredentials: RememberedCredentials
        private set

    fun initialize(context: Context) {
        manager = SessionManager(context)
    }
    suspend fun logout(): Unit = TODO()
}
