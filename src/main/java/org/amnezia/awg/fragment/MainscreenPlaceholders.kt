package org.amnezia.awg.fragment

// placeholder (mainscreen): call-site stand-ins for classes owned by billing, services and
// settings; the integrator drops this file for the owners' versions.

import android.content.Context
import androidx.fragment.app.DialogFragment
import org.amnezia.awg.backend.session.SessionManager

class AuthDialogFragment : DialogFragment() {
    var isRegistering = false

    companion object {
        fun newInstance(isRegister: Boolean) = AuthDialogFragment().apply { isRegistering = isRegister }
    }
}

class BillingDialogFragment : DialogFragment()
class SupportTicketDialogFragment : DialogFragment()
class XGpsDialogFragment : DialogFragment()
class EsimDialogFragment : DialogFragment()
class RemoteBrowserDialogFragment : DialogFragment()
class XTeleportSettingsDialogFragment : DialogFragment()

class XtpnConfigClient(context: Context) {
    suspend fun checkAndUpdateService(api: Any?) = Unit
}

object CoreApi {
    fun get(): Any? = null
}

class DesktopLiteApi(context: Context)
class XTeleportDecoyKeyGenerator

suspend fun SessionManager.syncDecoyInitialDevices(api: DesktopLiteApi, generator: XTeleportDecoyKeyGenerator) = Unit
suspend fun SessionManager.reconcileExpiredCredentialCleanup(api: DesktopLiteApi) = Unit
