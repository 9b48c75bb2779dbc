package org.amnezia.awg.fragment

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import org.amnezia.awg.backend.api.XTeleportApi
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.util.XTeleportAccountState
import org.amnezia.awg.util.XTeleportBillingCache

/**
 * Reads the user's services after sign-in and stores the entitlements the XPN core service gives.
 */
class XtpnConfigClient(private val context: Context) {
    suspend fun checkAndUpdateService(api: XTeleportApi) {
        val token = XTeleportSession.manager.currentToken() ?: return
        val cached = XTeleportBillingCache.load(context) ?: return
        try {
            val services = api.getServices("Bearer $token")
            XTeleportAccountState.saveEntitlements(context, cached.user, services)
            XTeleportBillingCache.save(context, cached.user, services)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Failures stay here so the sibling sign-in tasks keep running.
            Log.w("XtpnConfigClient", "Service check failed", e)
        }
    }
}
