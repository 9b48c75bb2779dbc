package org.amnezia.awg.util

// placeholder (mainscreen): call-site stand-ins for util objects owned by billing and settings;
// the integrator drops this file for the owners' versions. Billing answers unpaid.

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

object DeviceLocationCollector {
    val requiredPermissions = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    fun hasPermission(context: Context) =
        context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
}

object SupportReportCoordinator {
    suspend fun submit(context: Context, token: String, title: String) = Unit
}
