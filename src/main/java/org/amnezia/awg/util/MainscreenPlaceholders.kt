package org.amnezia.awg.util

// placeholder (mainscreen): call-site stand-ins for util objects owned by billing and settings;
// the integrator drops this file for the owners' versions. Billing answers unpaid.

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.UserService

object XTeleportAccountState {
    fun saveEntitlements(context: Context, user: User, services: List<UserService>) {
        context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE).edit().putBoolean("hasUnlimitedXpn", false).apply()
    }
}

object XTeleportBillingCache {
    class Cached(val user: User, val services: List<UserService>)
    fun load(context: Context): Cached? = null
    fun save(context: Context, user: User, services: List<UserService>) = Unit
    fun clear(context: Context) = Unit
}

object DeviceLocationCollector {
    val requiredPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    fun hasPermission(context: Context) =
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

object SupportReportCoordinator {
    suspend fun submit(context: Context, token: String, title: String) = Unit
}
