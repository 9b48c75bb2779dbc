/*
 * Gson-mapped authentication reply carrying the access token, the user and an optional referral
 * decision.
 */
package org.amnezia.awg.backend.api

import com.google.gson.annotations.SerializedName

data class AuthResponse(
    @SerializedName("accessToken")
    val accessToken: String,
    val user: User,
    val referral: ReferralDecision? = null,
)
