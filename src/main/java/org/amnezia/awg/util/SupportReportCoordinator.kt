package org.amnezia.awg.util

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant

/**
 * Returns null for null, empty or whitespace-only input, and otherwise the trimmed string.
 */
internal fun String?.nonBlank(): String? =
    this?.trim()?.takeIf(String::isNotEmpty)

/**
 * Sends the "nothing works" report as a support ticket. The real IP, its country and the ticket
 * itself need the direct network, so a wanted connection is paused for the report (the main
 * screen and the application monitor stop a connection that is no longer wanted) and restored
 * afterwards. Throws when the ticket is not accepted.
 */
object SupportReportCoordinator {
    private const val ACTION_PAUSED = "org.amnezia.awg.ACTION_SUPPORT_REPORT_CONNECTION_PAUSED"
    private const val ACTION_RESTORED = "org.amnezia.awg.ACTION_SUPPORT_REPORT_CONNECTION_RESTORED"
    private const val VPN_STOP_TIMEOUT_MS = 10_000L

    suspend fun submit(context: Context, token: String, title: String) {
        val app = context.applicationContext
        val prefs = app.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
        val wasConnected = prefs.getBoolean("user_wants_connect", false)
        val connectionLabel = if (wasConnected) "connected (${prefs.getString("active_protocol", null)})" else "disconnected"
        if (wasConnected) setConnectionWanted(app, false, ACTION_PAUSED)
        try {
            if (wasConnected) awaitVpnDown(app)
            // Without an answer the formatter writes "Unavailable" for the IP and its country.
            val geoIp = runCatching { XTeleportClient.api.getGeoIp() }.getOrNull()
            val info = DeviceLocationCollector.collect(app).copy(ip = geoIp?.ip, countryCode = geoIp?.countryCode)
            val description = SupportReportFormatter.enrich(
                title,
                info,
                connectionLabel,
                Instant.now().toString(),
                "${Build.MANUFACTURER} ${Build.MODEL}, Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})"
            )
            XTeleportClient.api.createSupportTicketTolerant("Bearer $token", SupportTicketRequest(description))
        } finally {
            if (wasConnected) setConnectionWanted(app, true, ACTION_RESTORED)
        }
    }

    /** Saves the wish before the broadcast, since the main screen reloads it when it hears one. */
    private fun setConnectionWanted(context: Context, wanted: Boolean, action: String) {
        context.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)
            .edit().putBoolean("user_wants_connect", wanted).commit()
        context.sendBroadcast(Intent(action).setPackage(context.packageName))
    }

    private suspend fun awaitVpnDown(context: Context) {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        withTimeoutOrNull(VPN_STOP_TIMEOUT_MS) {
            while (manager.allNetworks.any {
                    manager.getNetworkCapabilities(it)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
                }) delay(250)
        }
    }
}
