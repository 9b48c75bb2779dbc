package org.amnezia.awg.fragment

import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.R
import org.amnezia.awg.TestServer
import org.amnezia.awg.backend.api.RegisterRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Starts the launcher activity against the server replacement and drives the main screen. */
internal object MainScreenDriver {
    fun launch(): TunnelListFragment {
        TestServer.start()
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("xteleport_prefs", 0).edit()
            .putBoolean("is_first_run", false).putBoolean("has_seen_voucher_prompt", true).commit()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<FragmentActivity>
        val activity = Robolectric.buildActivity(type, intent).setup().get()
        var main: TunnelListFragment? = null
        idleUntil {
            main = activity.supportFragmentManager.fragments.filterIsInstance<TunnelListFragment>().firstOrNull()
            main?.view != null
        }
        return main!!
    }

    fun register(login: String, password: String = "secret1", trc20: String? = null) = runBlocking {
        TestServer.start()
        XTeleportClient.api.register(RegisterRequest(login, null, password, null, null, trc20, null, "en", null)).user
    }

    fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "condition not reached" }
            Thread.sleep(10)
        }
    }

    inline fun <reified T : DialogFragment> TunnelListFragment.dialog(tag: String): T {
        idleUntil { (childFragmentManager.findFragmentByTag(tag) as? T)?.view != null }
        return childFragmentManager.findFragmentByTag(tag) as T
    }

    /** Logs in through the login button, or through the login dialog already open when [open] is false. */
    fun TunnelListFragment.signIn(login: String, password: String = "secret1", open: Boolean = true) {
        if (open) tap(R.id.btn_left_action)
        val auth = dialog<AuthDialogFragment>("auth")
        auth.type(R.id.et_login, login)
        auth.type(R.id.et_password, password)
        auth.tap(R.id.btn_auth_submit)
        idleUntil { text(R.id.tv_nickname) == login.uppercase() && XTeleportSession.manager.currentToken() != null }
    }

    /** Test-set answer of the server replacement for one path, e.g. a failure or purchased vouchers. */
    fun <T> withServerAnswer(path: String, code: Int, json: String, block: () -> T): T {
        val context = TestServer.server.createContext("/api/$path") { exchange ->
            val bytes = json.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        try {
            return block()
        } finally {
            TestServer.server.removeContext(context)
        }
    }

    /** The newest showing alert with this title (the main screen may show its own alerts meanwhile). */
    fun alert(title: Int): AlertDialog {
        val text = RuntimeEnvironment.getApplication().getString(title)
        fun find() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull {
            it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString() == text
        }
        idleUntil { find() != null }
        return find()!!
    }

    fun androidx.fragment.app.Fragment.tap(id: Int) = requireView().findViewById<View>(id).performClick()
    fun androidx.fragment.app.Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    fun androidx.fragment.app.Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()
}
