/*
 * Exercises the "nothing works" report on the HARD dashboard. setUp grants fine location and sets
 * a last known GPS fix, and reportNothingWorks confirms the warning and waits for the answering
 * dialog. The tests then read the ticket from the server with the user's token. They cover the
 * diagnostics text, pausing and restoring a wanted connection, and the answer to a rejected
 * report.
 */
package org.amnezia.awg.util

import android.Manifest
import android.location.Location
import android.location.LocationManager
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.fragment.MainScreenDriver
import org.amnezia.awg.fragment.MainScreenDriver.alert
import org.amnezia.awg.fragment.MainScreenDriver.app
import org.amnezia.awg.fragment.MainScreenDriver.await
import org.amnezia.awg.fragment.MainScreenDriver.click
import org.amnezia.awg.fragment.MainScreenDriver.prefs
import org.amnezia.awg.fragment.MainScreenDriver.register
import org.amnezia.awg.fragment.MainScreenDriver.tap
import org.amnezia.awg.fragment.MainScreenDriver.title
import org.amnezia.awg.fragment.TunnelListFragment
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SupportReportCoordinatorTest {
    @Before
    fun setUp() {
        // The "nothing works" button belongs to the HARD dashboard.
        prefs().edit().putString("current_mode", "HARD").commit()
        // The granted permission plus the last known fix produce the coordinates, accuracy,
        // provider and capture time lines expected in the ticket.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 52.52; longitude = 13.405; accuracy = 12f; time = 1_700_000_000_000
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
    }

    @After
    fun close() = MainScreenDriver.close()

    /** Confirms the report on the main screen and returns the title of the dialog that answers it. */
    private fun reportNothingWorks(screen: TunnelListFragment = MainScreenDriver.launch()): String {
        screen.tap(R.id.btn_nothing_works)
        // By title, since the signed-in screen may open its own alerts at any time meanwhile.
        alert(R.string.nothing_works_warning_title).click()
        val answers = listOf(R.string.nothing_works_success_title, R.string.nothing_works_censorship_title).map(app::getString)
        // Polls the shown dialogs for the newest one whose title is one of the two answers,
        // ignoring every other alert.
        return await { ShadowDialog.getShownDialogs().map { it.title() }.lastOrNull { it in answers } }
    }

    @Test
    fun theReportReachesSupportWithTheDirectNetworkDiagnostics() {
        val token = register(signIn = true).accessToken
        assertEquals(app.getString(R.string.nothing_works_success_title), reportNothingWorks())
        // single() requires that the report created exactly one ticket.
        val ticket = runBlocking { XTeleportClient.api.getTickets("Bearer $token") }.single().description
        assertTrue(ticket, ticket.startsWith(app.getString(R.string.report_nothing_works_title) + "\n\n[Direct network diagnostics]"))
        // The expected lines are coordinates with six decimals, accuracy with one decimal and a ±
        // sign, and the fix time in UTC ISO form. The status is LAST_KNOWN_LOCATION because only a
        // last known fix is set.
        assertTrue(ticket, "Device coordinates: 52.520000, 13.405000\nDevice location accuracy: ±12.0 m\nDevice location provider: gps\n" +
            "Device location captured at (UTC): 2023-11-14T22:13:20Z\nDevice location status: LAST_KNOWN_LOCATION" in ticket)
        assertTrue(ticket, "Connection before report: disconnected" in ticket)
        // The real IP must have been found, not reported as unavailable.
        assertFalse(ticket, "Real IP: Unavailable" in ticket)
    }

    @Test
    fun aWantedConnectionIsPausedForTheReportAndWantedAgainAfter() {
        val token = register(signIn = true).accessToken
        // Marking the first run done and wanting a T1 connection makes the report record
        // "connected (T1)".
        prefs().edit().putBoolean("is_first_run_done", true).putBoolean("user_wants_connect", true)
            .putString("active_protocol", "T1").commit()
        assertEquals(app.getString(R.string.nothing_works_success_title), reportNothingWorks())
        val ticket = runBlocking { XTeleportClient.api.getTickets("Bearer $token") }.single().description
        assertTrue(ticket, "Connection before report: connected (T1)" in ticket)
        // Only broadcasts whose action starts with the support report prefix are kept, each
        // reduced to the part after its last underscore. PAUSED must come before RESTORED.
        val actions = shadowOf(app).broadcastIntents.map { it.action }.filter { it!!.startsWith("org.amnezia.awg.ACTION_SUPPORT_REPORT") }
        assertEquals(listOf("PAUSED", "RESTORED"), actions.map { it!!.substringAfterLast('_') })
        // The wish to connect must still be set after the report.
        assertTrue(prefs().getBoolean("user_wants_connect", false))
    }

    @Test
    fun aRejectedReportOffersOtherWaysToConnect() {
        val user = register(signIn = true).user
        val screen = MainScreenDriver.launch()
        // The server turns the ticket down, as it would a token it no longer knows.
        runBlocking { XTeleportSession.manager.saveAuthenticated("revoked-token", user) }
        assertEquals(app.getString(R.string.nothing_works_censorship_title), reportNothingWorks(screen))
    }
}
