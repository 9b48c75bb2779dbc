package org.amnezia.awg.fragment

import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.R
import org.amnezia.awg.TestServer
import org.amnezia.awg.backend.api.RegisterRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

/** Starts the launcher activity against the server replacement and drives the main screen. */
internal object MainScreenDriver {
    val app get() = RuntimeEnvironment.getApplication()
    private val opened = mutableListOf<ActivityController<*>>()

    fun prefs(name: String = "xteleport_prefs") = app.getSharedPreferences(name, 0)

    /** Opens the main screen as the launcher does; the first-run prompt shows only when [firstRun]. */
    fun launch(firstRun: Boolean = false): TunnelListFragment {
        TestServer.start()
        prefs().edit().putBoolean("is_first_run", firstRun).putBoolean("has_seen_voucher_prompt", true).commit()
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<FragmentActivity>
        Robolectric.buildActivity(type, intent).setup().also { opened += it }
        return screen()
    }

    /** The main screen of the newest opened activity, also after the app recreates it. */
    fun screen(): TunnelListFragment = await {
        (opened.last().get() as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<TunnelListFragment>().firstOrNull { it.view != null }
    }

    /** Destroys the opened screens, whose repeating main loop would otherwise act in later tests. */
    fun close() {
        opened.forEach { it.close() }
        opened.clear()
    }

    /** Registers an account on the server replacement; [signIn] also saves its session as the app's. */
    fun register(login: String = "u${System.nanoTime()}", password: String = "secret1", trc20: String? = null, signIn: Boolean = false) = runBlocking {
        TestServer.start()
        val request = RegisterRequest(login, null, password, null, null, trc20, null, "en", null)
        if (signIn) XTeleportClient.auth.register(request) else XTeleportClient.api.register(request)
    }

    /** Runs the main looper while [ms] pass on its clock and in real time, so work on other threads keeps pace. */
    fun idle(ms: Long = 0) {
        repeat((ms / 10).toInt()) {
            Thread.sleep(10)
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS)
        }
        ShadowLooper.idleMainLooper(ms % 10, TimeUnit.MILLISECONDS)
    }

    /** Runs the main looper until [what] gives a value other than null or false, for results from other threads. */
    fun <T : Any> await(what: () -> T?): T {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            idle()
            what()?.takeIf { it != false }?.let { return it }
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The dialog fragment under [tag] once it shows. */
    inline fun <reified T : DialogFragment> TunnelListFragment.dialog(tag: String): T =
        await { (childFragmentManager.findFragmentByTag(tag) as? T)?.takeIf { it.dialog?.isShowing == true } }

    /** Logs in through the login button, or through the login dialog already open when [open] is false. */
    fun TunnelListFragment.signIn(login: String, password: String = "secret1", open: Boolean = true) {
        if (open) tap(R.id.btn_left_action)
        val auth = dialog<AuthDialogFragment>("auth")
        auth.type(R.id.et_login, login)
        auth.type(R.id.et_password, password)
        auth.tap(R.id.btn_auth_submit)
        await { text(R.id.tv_nickname) == login.uppercase() && XTeleportSession.manager.currentToken() != null }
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

    fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    fun Dialog.title() = findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text.toString()

    /** The newest showing alert with this title (the main screen may show its own alerts meanwhile). */
    fun alert(title: Int): AlertDialog = await {
        ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().lastOrNull { it.isShowing && it.title() == app.getString(title) }
    }

    fun AlertDialog.click(which: Int = AlertDialog.BUTTON_POSITIVE) {
        getButton(which).performClick()
        idle()
    }

    fun Fragment.tap(id: Int) = requireView().findViewById<View>(id).performClick()
    fun Fragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)
    fun Fragment.text(id: Int) = requireView().findViewById<TextView>(id).text.toString()

    /** This view and all views under it. */
    fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /** The view under this one showing [text], once it shows. */
    fun View.find(text: String) = await { all().firstOrNull { (it as? TextView)?.text?.toString() == text } }
    fun View.find(text: Int) = find(app.getString(text))
}
