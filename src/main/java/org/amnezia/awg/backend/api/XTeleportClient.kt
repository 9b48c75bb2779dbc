package org.amnezia.awg.backend.api

import org.amnezia.awg.backend.session.AuthGateway
import org.amnezia.awg.backend.session.AuthRepository
import org.amnezia.awg.backend.session.XTeleportSession
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * The base URL is the JVM system property "xteleport.api", read once when the API is first used.
 */
object XTeleportClient {
    val api: XTeleportApi by lazy {
        Retrofit.Builder()
            .baseUrl(System.getProperty("xteleport.api", "http://localhost:8080/api/"))
            // Scalars first, so a String response is the raw body rather than a JSON string.
            .addConverterFactory(ScalarsConverterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(XTeleportApi::class.java)
    }

    internal val gateway = object : AuthGateway {
        override suspend fun login(request: LoginRequest) = api.login(request)
        override suspend fun register(request: RegisterRequest) = api.register(request)
    }

    val auth: AuthRepository get() = XTeleportSession.auth
}
