package org.amnezia.awg.util

import android.content.Context
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

/**
 * Entitlements come only from the server's user and services: premium (`is_premium`) or an XPN
 * core service give unlimited XPN.
 */
object XTeleportAccountState {
    fun saveEntitlements(context: Context, user: User, services: List<UserService>) {
        val premiumServices = services.filter(::isPremiumService)
        // ISO dates of one format order as strings, so the latest service expiry is the largest.
        val expiresAt = user.premium_expires_at ?: premiumServices.mapNotNull { it.expiresAt }.maxOrNull()
        context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("hasUnlimitedXpn", user.is_premium || premiumServices.isNotEmpty())
            .putString("premium_expires_at", expiresAt)
            .apply()
    }

    fun isPremiumService(service: UserService): Boolean = service.isXpnCore
}
