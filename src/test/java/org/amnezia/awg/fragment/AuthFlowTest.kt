/*
 * Drives sign-up, login, logout, session expiry and a premium refresh through the main screen's
 * buttons and the auth dialog, with MainScreenDriver doing the launching, typing, tapping and
 * waiting. Work done on other threads is awaited by polling the nickname label, the latest toast
 * or the stored token while the main looper runs. close destroys the opened activities after each
 * test so their loops do not act in the next one.
 */
package org.amnezia.awg.fragment

import android.view.View
import com.google.gson.Gson
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.R
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.fragment.MainScreenDriver.alert
import org.amnezia.awg.fragment.MainScreenDriver.dialog
import org.amnezia.awg.fragment.MainScreenDriver.await
import org.amnezia.awg.fragment.MainScreenDriver.click
import org.amnezia.awg.fragment.MainScreenDriver.signIn
import org.amnezia.awg.fragment.MainScreenDriver.tap
import org.amnezia.awg.fragment.MainScreenDriver.text
import org.amnezia.awg.fragment.MainScreenDriver.type
import org.amnezia.awg.fragment.MainScreenDriver.withServerAnswer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * Built from System.nanoTime, so each test instance registers a login not yet used in this
     * run.
     */
    private val login = "u${System.nanoTime()}"

    @After
    fun close() = MainScreenDriver.close()

    @Test
    fun registerSignsInWithTheExtraFields() {
        val main = MainScreenDriver.launch()
        // For a guest the right-hand button opens the auth dialog in registration mode, which the
        // visible register group confirms.
        main.tap(R.id.btn_right_action)
        val auth = main.dialog<AuthDialogFragment>("auth")
        assertEquals(View.VISIBLE, auth.requireView().findViewById<View>(R.id.group_register).visibility)
        auth.type(R.id.et_login, login)
        auth.type(R.id.et_password, "secret1")
        // et_trc20 exists only in the registration group; the profile fetched afterwards must
        // carry its value as usdt_trc20.
        auth.type(R.id.et_trc20, "TWallet1")
        auth.tap(R.id.btn_auth_submit)
        // Once sign-in completes, the nickname label shows the login upper-cased; every sign-in
        // wait in these tests uses this.
        await { main.text(R.id.tv_nickname) == login.uppercase() }
        assertEquals("TWallet1", runBlocking { XTeleportSession.manager.fetchProfile() }.usdt_trc20)
    }

    @Test
    fun wrongPasswordIsShownAndTheRightOneSignsIn() {
        MainScreenDriver.register(login)
        val main = MainScreenDriver.launch()
        // The left button opens the same dialog in login mode, where the register group is hidden.
        main.tap(R.id.btn_left_action)
        val auth = main.dialog<AuthDialogFragment>("auth")
        assertEquals(View.GONE, auth.requireView().findViewById<View>(R.id.group_register).visibility)
        auth.type(R.id.et_login, login)
        auth.type(R.id.et_password, "wrong")
        auth.tap(R.id.btn_auth_submit)
        // The failed attempt must show the invalid-credentials toast and save no token; the second
        // attempt is typed into the same dialog.
        await { ShadowToast.getTextOfLatestToast() == main.getString(R.string.auth_error_invalid_credentials) }
        assertNull(XTeleportSession.manager.currentToken())
        auth.type(R.id.et_password, "secret1")
        auth.tap(R.id.btn_auth_submit)
        await { main.text(R.id.tv_nickname) == login.uppercase() }
    }

    @Test
    fun logoutReturnsToGuest() {
        MainScreenDriver.register(login)
        val main = MainScreenDriver.launch()
        main.signIn(login)
        // Once the user is signed in, the right button asks to log out instead; confirming must
        // turn the label back to guest mode and clear the token.
        main.tap(R.id.btn_right_action)
        alert(R.string.logout_confirm_title).click()
        await { main.text(R.id.tv_nickname) == main.getString(R.string.guest_mode) }
        assertNull(XTeleportSession.manager.currentToken())
    }

    @Test
    fun expiredSessionAsksToLogInAgain() {
        val user = MainScreenDriver.register(login).user
        val main = MainScreenDriver.launch()
        main.signIn(login)
        // The server no longer knows this token, so the next profile refresh answers 401.
        runBlocking { XTeleportSession.manager.saveAuthenticated("revoked-token", user) }
        // The refresh sends the revoked token and gets 401; the session-expired alert's positive
        // button leaves the login dialog already open, hence open = false.
        main.refreshProfile()
        alert(R.string.session_expired_title).click()
        main.signIn(login, open = false)
        // The new login replaced the revoked token with a fresh one.
        assertNotEquals("revoked-token", XTeleportSession.manager.currentToken())
    }

    @Test
    fun profileRefreshAppliesThePremiumTheServerReports() {
        val user = MainScreenDriver.register(login).user
        val main = MainScreenDriver.launch()
        main.signIn(login)
        val prefs = MainScreenDriver.prefs()
        // The premium flag starts off; the default true makes a missing key fail this check as
        // well.
        assertFalse(prefs.getBoolean("hasUnlimitedXpn", true))
        // Only this test's answer makes the user premium, expiring in two days.
        val premium = user.copy(is_premium = true, premium_expires_at = LocalDate.now().plusDays(2).toString())
        // Overrides only the profile path and only inside the block; the renew button appearing
        // shows the refresh applied the answer.
        withServerAnswer("user/profile", 200, Gson().toJson(premium)) {
            main.refreshProfile()
            await { main.requireView().findViewById<View>(R.id.btn_renew).visibility == View.VISIBLE }
        }
        // The premium flag is persisted, and renew now opens the billing dialog.
        assertTrue(prefs.getBoolean("hasUnlimitedXpn", false))
        main.tap(R.id.btn_renew)
        main.dialog<BillingDialogFragment>("billing")
    }
}
