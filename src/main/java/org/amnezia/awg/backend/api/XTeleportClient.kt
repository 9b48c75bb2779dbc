package org.amnezia.awg.backend.api

import org.amnezia.awg.backend.session.AuthRepository

object XTeleportClient {
    val api: XTeleportApi by lazy {
        retrofit2.Retrofit.Builder().baseUrl(System.getProperty("xteleport.api", "http://localhost:8080/api/"))
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create()).build().create(XTeleportApi::class.java)
    }
    val auth: AuthRepository get() = TODO()
}
