package org.amnezia.awg.worker

import android.content.Context
import com.google.gson.Gson
import java.util.UUID
import org.amnezia.awg.TestServer
import org.amnezia.awg.backend.api.AuthResponse
import org.amnezia.awg.backend.api.RegisterRequest
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession

/**
 * Points the settings mirrors at the test server and saves a session: a fresh account registered
 * there, or without [register] an offline one. Returns the token.
 */
internal suspend fun signInForTest(context: Context, register: Boolean = true): String {
    val base = TestServer.start()
    context.getSharedPreferences("remote_config", Context.MODE_PRIVATE).edit()
        .putString("SAVED_SETTINGS_MIRRORS_JSON", Gson().toJson(listOf(base + "settings/config")))
        .commit()
    XTeleportSession.initialize(context)
    val login = "u" + UUID.randomUUID().toString().take(8)
    val auth = if (register) XTeleportClient.api.register(RegisterRequest(login, null, "secret", null, null, null, null, "en", null))
    else AuthResponse("offline", User(login, login, null, false, null, null, null, null, null, null, "en"))
    XTeleportSession.manager.saveAuthenticated(auth.accessToken, auth.user)
    return auth.accessToken
}
