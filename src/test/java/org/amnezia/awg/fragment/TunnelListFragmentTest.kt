/*
 * Drives the main screen through the launcher activity. It covers the connect switch, mode and
 * protocol buttons, swipes, the server picker, red mode, the daily limit, traffic stats, the
 * censorship indicator, service checks, the language picker, signals and the remote key update
 * prompt. launch writes the preferences the screen reads before opening it. Tests then tap views
 * through the binding and read back prefs, visible views, started services or tunnel states. The
 * class-wide qualifier sets a 411 by 891 dp screen, and the swipe coordinates fall inside it.
 * close destroys the activities after each test so their main loop stops.
 */
package org.amnezia.awg.fragment

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.Application
import org.amnezia.awg.R
import org.amnezia.awg.activity.LogViewerActivity
import org.amnezia.awg.backend.ClashService
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.backend.api.Signal
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.fragment.MainScreenDriver.all
import org.amnezia.awg.fragment.MainScreenDriver.app
import org.amnezia.awg.fragment.MainScreenDriver.await
import org.amnezia.awg.fragment.MainScreenDriver.click
import org.amnezia.awg.fragment.MainScreenDriver.find
import org.amnezia.awg.fragment.MainScreenDriver.idle
import org.amnezia.awg.fragment.MainScreenDriver.latestDialog
import org.amnezia.awg.fragment.MainScreenDriver.prefs
import org.amnezia.awg.fragment.MainScreenDriver.title
import org.amnezia.awg.util.DailyTimeLimit
import org.amnezia.awg.util.SignalStore
import org.amnezia.awg.worker.RemoteKeyUpdateManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config as RoboConfig
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The main screen's jobs, driven through the launcher activity and taps on its views. */
@RunWith(RobolectricTestRunner::class)
@RoboConfig(qualifiers = "w411dp-h891dp")
class TunnelListFragmentTest {
    /**
     * Replaced when a language change recreates the screen.
     */
    private lateinit var fragment: TunnelListFragment
    private val activity get() = fragment.requireActivity()
    /**
     * A getter, so once fragment is replaced b reads the new screen's binding; !! fails the test
     * if that screen has no binding.
     */
    private val b: TunnelListFragmentBinding get() = fragment.binding!!

    @Before
    fun setUp() {
        // VPN consent counts as given unless a test asks for the system dialog; infinite animators off.
        ShadowVpnService.setPrepareResult(null)
        // Reflection reaches the static setDurationScale; a scale of 0 makes animators complete
        // immediately, so idling the looper does not spin on them.
        android.animation.ValueAnimator::class.java.getMethod("setDurationScale", Float::class.javaPrimitiveType).invoke(null, 0f)
    }

    @After
    fun close() = MainScreenDriver.close()

    /**
     * Writes the prefs the screen reads when it opens: guest flag and name, premium, and mode and
     * protocol. pro chooses HARD with T2, otherwise FAST with T1. It then launches with the given
     * first-run flag.
     */
    private fun launch(registered: Boolean = false, premium: Boolean = false, firstRun: Boolean = false, pro: Boolean = false) {
        prefs().edit().putBoolean("is_guest", !registered)
            .putString("user_name", if (registered) "tester" else "guest").putBoolean("hasUnlimitedXpn", premium)
            .putString("current_mode", if (pro) "HARD" else "FAST").putString("active_protocol", if (pro) "T2" else "T1").apply()
        fragment = MainScreenDriver.launch(firstRun)
    }

    /**
     * Null while the tunnel manager has not loaded that tunnel yet, which the await calls below
     * rely on.
     */
    private fun tunnel(name: String) = runBlocking { Application.tunnelManager.getTunnels()[name] }

    /**
     * True if any tunnel whose name starts with client is UP.
     */
    private fun clientUp() = runBlocking { Application.tunnelManager.getTunnels().any { it.name.startsWith("client") && it.state == Tunnel.State.UP } }

    /**
     * Drains every service start recorded so far, since each read consumes one; the sequence ends
     * at the first null.
     */
    private fun startedServices(): List<Intent> =
        generateSequence { shadowOf(app).nextStartedService }.toList()

    /**
     * Sends a DOWN, a MOVE at the midpoint and an UP over 100 ms at y = 400; swipe(view, 350f,
     * 50f) moves 300 px to the left. idle then lets the screen react.
     */
    private fun swipe(view: View, fromX: Float, toX: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 400f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 400f, 0))
        idle()
    }

    @Test
    fun firstRunPromptOffersRegistration() {
        launch(firstRun = true)
        // With firstRun set, the registration prompt is the newest dialog; confirming it opens the
        // auth dialog in registration mode and clears is_first_run.
        val prompt = latestDialog()
        assertEquals(app.getString(R.string.first_run_reg_title), prompt.title())
        prompt.click()
        val auth = fragment.childFragmentManager.findFragmentByTag("auth") as AuthDialogFragment
        assertTrue(auth.isRegistering)
        assertFalse(prefs().getBoolean("is_first_run", true))
    }

    @Test
    fun switchConnectsT1AfterVpnConsentAndDisconnectAsksFirst() {
        // Waits for client1 to load before launching, so the switch has a tunnel to start.
        await { tunnel("client1") }
        // A non-null prepare intent makes the switch ask for consent. Consent is then set back to
        // granted before the consent activity is answered with RESULT_OK.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.SETUP_VPN"))
        launch()
        b.tunnelSwitch.performClick()
        idle()
        val consent = shadowOf(activity).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent.intent, Activity.RESULT_OK, null)
        // Two seconds of idling, on the looper clock and in real time, give the connection time to
        // come up.
        idle(2_000)
        assertTrue(clientUp())
        assertTrue(b.tunnelSwitch.isChecked)

        // Switching off asks first, and the tunnel stays up until the prompt is confirmed;
        // afterwards the switch is off and user_wants_connect is false.
        b.tunnelSwitch.performClick()
        idle()
        val confirm = latestDialog()
        assertEquals(app.getString(R.string.prompt_disconnect_title), confirm.title())
        assertTrue(clientUp())
        confirm.click()
        idle(1_000)
        assertFalse(clientUp())
        assertFalse(b.tunnelSwitch.isChecked)
        assertFalse(prefs().getBoolean("user_wants_connect", true))
    }

    @Test
    fun proModeConnectsT2ThroughClashService() {
        launch(registered = true, pro = true)
        b.tunnelSwitch.performClick()
        // Pro mode starts ClashService with a START intent whose asset must be config1.yaml to
        // config6.yaml. The generation passed must equal the one saved in prefs, and the different
        // defaults, -1 and -2, keep a value missing on both sides from matching.
        val start = startedServices().last { it.action == "START" }
        assertEquals(ClashService::class.java.name, start.component!!.className)
        assertTrue(start.getStringExtra("config_asset")!!.matches(Regex("config[1-6]\\.yaml")))
        assertEquals(prefs().getLong("connection_generation", -1), start.getLongExtra("connection_generation", -2))
    }

    @Test
    fun guestIsKeptOutOfPro() {
        launch()
        // A guest tapping Pro gets the registered-only toast and stays in Standard mode with FAST
        // saved.
        b.btnModePro.performClick()
        idle()
        assertEquals(app.getString(R.string.extended_mode_registered_only), ShadowToast.getTextOfLatestToast())
        assertTrue(b.btnModeStandard.isChecked)
        assertEquals("FAST", prefs().getString("current_mode", null))
    }

    @Test
    fun swipesAndButtonsSwitchModes() {
        launch(registered = true)
        // A swipe from x 350 to 50 switches to HARD and shows the protocol card. The reverse swipe
        // goes back to FAST, and the Pro button reaches HARD again.
        swipe(b.mainContainer, 350f, 50f)
        assertEquals("HARD", prefs().getString("current_mode", null))
        assertTrue(b.btnModePro.isChecked)
        assertEquals(View.VISIBLE, b.protocolSwitchCard.visibility)
        swipe(b.mainContainer, 50f, 350f)
        assertEquals("FAST", prefs().getString("current_mode", null))
        b.btnModePro.performClick()
        idle()
        assertEquals("HARD", prefs().getString("current_mode", null))
    }

    @Test
    fun protocolButtonsSelectT1AndT2() {
        launch(registered = true, pro = true)
        // Each protocol button saves its protocol and shows itself as checked.
        b.btnFastMode.performClick()
        idle()
        assertEquals("T1", prefs().getString("active_protocol", null))
        assertTrue(b.btnFastMode.isChecked)
        b.btnHardMode.performClick()
        idle()
        assertEquals("T2", prefs().getString("active_protocol", null))
        assertTrue(b.btnHardMode.isChecked)
    }

    @Test
    fun autoServerOffShowsPickerAndPickingSavesTheCountry() {
        launch(registered = true, pro = true)
        // The server picker trigger stays hidden until the fallback switch is turned off, which
        // also saves is_fallback_enabled as false.
        assertEquals(View.GONE, b.serverDropdownTrigger.visibility)
        b.switchFallback.performClick()
        idle()
        assertFalse(prefs().getBoolean("is_fallback_enabled", true))
        assertEquals(View.VISIBLE, b.serverDropdownTrigger.visibility)
        b.serverDropdownTrigger.performClick()
        idle()
        val picker = ShadowDialog.getLatestDialog()
        val rows = picker.findViewById<LinearLayout>(R.id.server_picker_list)
        assertTrue(rows.childCount > 1)
        // Picking a row closes the picker, and the row's content description becomes the country
        // shown on the trigger.
        rows.getChildAt(1).performClick()
        idle()
        assertFalse(picker.isShowing)
        assertEquals(rows.getChildAt(1).contentDescription.toString(), b.tvServerDropdownCountry.text.toString())
    }

    @Test
    @RoboConfig(qualifiers = "ru-w411dp-h891dp")
    fun redModeActivatesForPremiumAndTheExitButtonLeavesIt() {
        launch(registered = true, premium = true, pro = true)
        assertEquals(View.VISIBLE, b.btnRedMode.visibility)
        b.btnRedMode.performClick()
        idle()
        // Confirming red mode starts the service with the russia/moscow.yaml asset and shows the
        // exit button; leaving clears is_red_mode_active and hides the button again.
        latestDialog().click()
        idle(500)
        assertTrue(prefs().getBoolean("is_red_mode_active", false))
        assertEquals("russia/moscow.yaml", startedServices().last { it.action == "START" }.getStringExtra("config_asset"))
        assertEquals(View.VISIBLE, b.btnExitRedAlert.visibility)

        b.btnExitRedAlert.performClick()
        idle(500)
        assertFalse(prefs().getBoolean("is_red_mode_active", true))
        assertEquals(View.GONE, b.btnExitRedAlert.visibility)
    }

    @Test
    fun dailyLimitLabelAndOnceADayExtension() {
        // Stores today's key as last_date with GUEST_SECONDS already used, so the label must read
        // daily_limit_status with 10, 0, 0, and with 20, 10, 0 once the extension is taken.
        prefs().edit().putString("last_date", DailyTimeLimit.dayKey()).putInt("used_seconds", DailyTimeLimit.GUEST_SECONDS).apply()
        launch()
        assertEquals(app.getString(R.string.daily_limit_status, 10, 0, 0), b.tvDailyLimitRemaining.text.toString())
        b.tvDailyLimitRemaining.performClick()
        idle()
        latestDialog().click()
        assertEquals(DailyTimeLimit.dayKey(), prefs().getString("auth_time_extension_day", null))
        assertEquals(app.getString(R.string.daily_limit_status, 20, 10, 0), b.tvDailyLimitRemaining.text.toString())
        // The extension is offered once a day: a second tap must leave the count of shown dialogs
        // unchanged.
        val offered = ShadowDialog.getShownDialogs().size
        b.tvDailyLimitRemaining.performClick()
        idle()
        assertEquals(offered, ShadowDialog.getShownDialogs().size)
    }

    @Test
    fun trafficStatsFollowTheStatsBroadcast() {
        launch(registered = true, pro = true)
        // Sends the stats broadcast to this package. rx 1,572,864 bytes is 1.5 × 1,048,576, shown
        // as 1.5 MB, and tx 2,048 bytes is shown as 2.0 KB.
        app.sendBroadcast(Intent("org.amnezia.awg.ACTION_GET_STATS").setPackage(app.packageName)
            .putExtra("rx", 1_572_864L).putExtra("tx", 2_048L))
        idle()
        assertEquals("1.5 MB", b.downloadSpeed.text.toString())
        assertEquals("2.0 KB", b.uploadSpeed.text.toString())
    }

    @Test
    fun censorshipSemaphoreShowsTheLevelAndSevenTapsOpenTheLog() {
        // The level is read from the remote_config prefs, not the main ones.
        prefs("remote_config").edit().putString("CENSORSHIP_LEVEL", "yellow").apply()
        launch(registered = true, pro = true)
        assertEquals(View.VISIBLE, b.llCensorshipSemaphore.visibility)
        // The yellow and blue dots must carry exactly these tint colours for the yellow level.
        assertEquals(0xFFFFD600.toInt(), b.dotCensorshipYellow.backgroundTintList!!.defaultColor)
        assertEquals(0x2200E5FF, b.dotCensorshipBlue.backgroundTintList!!.defaultColor)
        // Seven taps open LogViewerActivity with log_mode zap, read from the activity's list of
        // started activities.
        repeat(7) { b.llCensorshipSemaphore.performClick() }
        val log = shadowOf(activity).nextStartedActivity
        assertEquals(LogViewerActivity::class.java.name, log.component!!.className)
        assertEquals("zap", log.getStringExtra("log_mode"))
    }

    @Test
    fun serviceCheckersReportEachService() {
        launch(registered = true, pro = true)
        val texts = listOf(b.statusTextX, b.statusTextYoutube, b.statusTextInstagram, b.statusTextTelegram)
        // Each status text ends in one of these two colours once its check is done; await waits
        // until all four have one.
        val done = listOf(0xFF00D778.toInt(), 0xFFFF4D55.toInt())
        await { texts.all { it.currentTextColor in done } }
        texts.forEach { assertTrue(it.currentTextColor in done) }
    }

    @Test
    fun languagePickerRebuildsTheScreenInTheChosenLanguage() {
        launch()
        // Clicks the parent of the text showing the language name, then waits for a new fragment
        // instance and keeps it, so b reads the recreated screen.
        fun choose(language: String) {
            b.btnLangSelector.performClick()
            idle()
            val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
            (sheet.window!!.decorView.find(language).parent as View).performClick()
            fragment = await { MainScreenDriver.screen().takeIf { it !== fragment } }
        }
        choose("Русский")
        assertEquals("ru", prefs().getString("app_language", null))
        assertEquals("RU", b.tvLangCode.text.toString())
        // The button text shows the resources themselves were reloaded in the chosen language, not
        // just the code label.
        assertEquals("Стандарт", b.btnModeStandard.text.toString())
        choose("English")
        assertEquals("EN", b.tvLangCode.text.toString())
        assertEquals("Standard", b.btnModeStandard.text.toString())
    }

    @Test
    fun signalShowsInMarqueeAndDialogAndIsAcknowledged() {
        // A stored global signal shows in the marquee and as an alert on launch. Ticking the
        // alert's checkbox before confirming queues s1 for acknowledgement and hides the marquee.
        SignalStore.replace(app, listOf(Signal(id = "s1", type = "global", title = "Storm warning", message = "Expect outages")))
        launch()
        assertEquals("Storm warning", b.tvMarqueeStatus.text.toString())
        val alert = latestDialog()
        assertEquals("Storm warning", alert.title())
        alert.findViewById<View>(android.R.id.content)!!.all().filterIsInstance<CheckBox>().first().isChecked = true
        alert.click()
        assertTrue("s1" in SignalStore.pendingAcknowledgements(app))
        assertEquals(View.GONE, b.tvMarqueeStatus.visibility)
    }

    @Test
    fun closingTheScreenWithASignalShowingIsSafe() {
        SignalStore.replace(app, listOf(Signal(id = "s2", type = "global", title = "Storm warning")))
        launch()
        assertTrue(latestDialog().isShowing)
        // Closing the screen while the signal alert is up and then running the looper must not
        // throw; the test passes by finishing.
        MainScreenDriver.close()
        idle()
    }

    @Test
    fun remoteKeyUpdatePromptAppearsAndDeclineClearsIt() {
        launch()
        // Publishing a pending update while the screen is open shows the prompt; declining it
        // clears KEY_UPDATE_PENDING in remote_config.
        RemoteKeyUpdateManager.publishPendingUpdate(app, listOf("https://mirror.example/keys/client1.conf"), forceInstall = true)
        idle()
        val prompt = latestDialog()
        assertEquals(app.getString(R.string.remote_key_update_title), prompt.title())
        prompt.click(AlertDialog.BUTTON_NEGATIVE)
        assertFalse(prefs("remote_config").getBoolean(RemoteKeyUpdateManager.KEY_UPDATE_PENDING, true))
    }

    @Test
    fun mainLoopStopsATunnelNobodyWants() {
        await { tunnel("client1") }
        launch()
        // client1 is brought up without using the switch; within 2.5 s the main loop must bring it
        // down again.
        runBlocking { tunnel("client1")!!.setStateAsync(Tunnel.State.UP) }
        idle(2_500)
        assertEquals(Tunnel.State.DOWN, tunnel("client1")!!.state)
    }
}
