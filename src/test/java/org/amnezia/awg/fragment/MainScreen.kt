package org.amnezia.awg.fragment

import android.content.Context
import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.R
import org.amnezia.awg.activity.MainActivity
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.RegisterRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Opens the main screen as the launcher does and waits for what it starts on other threads. */
internal object MainScreen {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("xteleport_prefs", Context.MODE_PRIVATE)

    fun open(): TunnelListFragment {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity.supportFragmentManager.fragments.filterIsInstance<TunnelListFragment>().single()
    }

    fun openSettings(screen: TunnelListFragment): View {
        screen.requireView().findViewById<View>(R.id.btn_app_settings).performClick()
        idle()
        val settings = screen.childFragmentManager.findFragmentByTag("xteleport_settings") as DialogFragment
        return settings.requireDialog().window!!.decorView
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [done] holds, for results that arrive from network threads. */
    fun awaitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            idle()
            Thread.sleep(20)
        }
    }

    /** Registers a new account on the server replacement and signs in; returns the token. */
    fun signIn(): String = runBlocking {
        val name = "user-" + UUID.randomUUID()
        XTeleportClient.auth.register(RegisterRequest(name, null, "secret", null, null, null, null, "en", null))
        XTeleportClient.auth.login(LoginRequest(name, "secret")).accessToken
    }
}
