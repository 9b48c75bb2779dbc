/*
 * Checks the settings dialog opened from the main screen. Each switch cancels or schedules its
 * worker, read back from WorkManager using the worker's class name as tag, and hides or redraws
 * its part of the dashboard. The tests also cover expanding the key status section, opening the
 * two link pages, and installing server keys with Update keys now. Every test sets HARD mode
 * before launching and closes the driver afterwards.
 */
package org.amnezia.awg.fragment

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.work.WorkManager
import java.io.File
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.Signal
import org.amnezia.awg.fragment.MainScreenDriver.app
import org.amnezia.awg.fragment.MainScreenDriver.await
import org.amnezia.awg.fragment.MainScreenDriver.dialog
import org.amnezia.awg.fragment.MainScreenDriver.idle
import org.amnezia.awg.fragment.MainScreenDriver.launch
import org.amnezia.awg.fragment.MainScreenDriver.prefs
import org.amnezia.awg.fragment.MainScreenDriver.tap
import org.amnezia.awg.util.SignalStore
import org.amnezia.awg.worker.RemoteConfigWorker
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.amnezia.awg.worker.SignalSyncWorker
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class XTeleportSettingsDialogFragmentTest {
    @Before
    fun setUp() {
        // The censorship semaphore belongs to the HARD dashboard.
        prefs().edit().putString("current_mode", "HARD").commit()
    }

    @After
    fun close() = MainScreenDriver.close()

    /**
     * Returns the dialog window's decor view, so findViewById searches the dialog rather than the
     * screen. By default it opens the dialog from a fresh launch.
     */
    private fun openSettings(screen: TunnelListFragment = launch()): View {
        screen.tap(R.id.btn_app_settings)
        return screen.dialog<DialogFragment>("xteleport_settings").requireDialog().window!!.decorView
    }

    /**
     * Counts work tagged with the worker's class name that is not in a finished state. Zero means
     * the work is cancelled or was never scheduled.
     */
    private fun pendingWork(worker: Class<*>) =
        WorkManager.getInstance(app).getWorkInfosByTag(worker.name).get().count { !it.state.isFinished }

    /**
     * Idling after the click lets the switch's effects, such as work changes and the dashboard
     * redraw, settle before the assertions.
     */
    private fun View.click(id: Int) {
        findViewById<View>(id).performClick()
        idle()
    }

    @Test
    fun switchesScheduleOrCancelTheirWorkAndRedrawTheDashboard() {
        // One stored global signal gives the marquee something to show, so the marquee and the
        // semaphore both start visible.
        SignalStore.replace(app, listOf(Signal("s1", "global", title = "Blocking wave")))
        val screen = launch()
        val marquee = screen.requireView().findViewById<TextView>(R.id.tv_marquee_status)
        val semaphore = screen.requireView().findViewById<View>(R.id.ll_censorship_semaphore)
        assertTrue(marquee.isVisible && semaphore.isVisible)
        val settings = openSettings(screen)

        // The switch starts on. The first click turns threat alerts off, hiding the marquee and
        // cancelling signal sync. The second click brings back the stored signal's title and
        // schedules sync again.
        settings.click(R.id.switch_threat_alerts)
        assertFalse(marquee.isVisible)
        assertEquals(0, pendingWork(SignalSyncWorker::class.java))
        settings.click(R.id.switch_threat_alerts)
        assertEquals("Blocking wave", marquee.text.toString())
        assertTrue(pendingWork(SignalSyncWorker::class.java) > 0)

        settings.click(R.id.switch_risk_indicator)
        assertFalse(semaphore.isVisible)

        // Turning auto keys off both clears the setting and cancels remote config work. Turning it
        // back on schedules the work again.
        settings.click(R.id.switch_auto_keys)
        assertFalse(RemoteKeyUpdateManager.isAutomaticUpdateEnabled(app))
        assertEquals(0, pendingWork(RemoteConfigWorker::class.java))
        settings.click(R.id.switch_auto_keys)
        assertTrue(pendingWork(RemoteConfigWorker::class.java) > 0)
    }

    @Test
    fun keyStatusOpensAndTheLinksOpenTheirPages() {
        val settings = openSettings()
        val status = settings.findViewById<TextView>(R.id.tv_key_status)
        // With no check done yet, the expanded status must contain the never-checked text.
        settings.click(R.id.key_status_toggle)
        assertTrue(status.isVisible)
        assertTrue(status.text.contains(app.getString(R.string.settings_keys_never_checked)))

        // Each link click starts an activity. The about link is also checked for ACTION_VIEW.
        settings.click(R.id.btn_information_security)
        assertEquals("https://security.example", shadowOf(app).nextStartedActivity.dataString)
        settings.click(R.id.btn_about_product)
        val about = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://product.example", about.action to about.dataString)
    }

    @Test
    fun updateKeysNowInstallsTheServersKeys() {
        // Updating keys needs a signed-in user.
        MainScreenDriver.register(signIn = true)
        val settings = openSettings()
        val button = settings.findViewById<TextView>(R.id.btn_update_keys)
        button.performClick()
        // The button stays disabled while the update runs and is enabled again once it ends.
        assertFalse(button.isEnabled)
        await { button.isEnabled }

        val status = RemoteKeyUpdateManager.status(app)
        assertTrue(status.lastUpdateAt > 0)
        // The server's keys install as two of each type, and config2.yaml is written under
        // remote_keys.
        assertEquals(2 to 2, status.installedT1Count to status.installedT2Count)
        assertTrue(File(app.filesDir, "remote_keys/config2.yaml").isFile)
        // Only the first word of the installed status resource is compared, since the full status
        // text differs from the bare resource.
        val installed = app.getString(R.string.settings_keys_installed_status).substringBefore(' ')
        assertTrue(settings.findViewById<TextView>(R.id.tv_key_status).text.startsWith(installed))
        assertEquals(app.getString(R.string.settings_keys_update_now), button.text.toString())
    }
}
