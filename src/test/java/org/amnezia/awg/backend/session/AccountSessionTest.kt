/*
 * Checks how registration, login and profile calls through XTeleportClient move the shared
 * XTeleportSession between signed-out, authenticated and expired states, using TestServer as the
 * backend. setUp starts the server before XTeleportSession.initialize runs, so every test begins
 * with a session set up against a live server. The assertions read three things after each call:
 * the manager's state flow, its stored token, and userData's last successful data.
 */
package org.amnezia.awg.backend.session

import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.TestServer
import org.amnezia.awg.backend.api.LoginRequest
import org.amnezia.awg.backend.api.RegisterRequest
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class AccountSessionTest {
    /**
     * A getter, so Robolectric's application for the running test is looked up on each use instead
     * of once at construction.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The random suffix gives every test instance its own login, so the registration in each test
     * does not meet an account an earlier test created on the server.
     */
    private val name = "user-" + UUID.randomUUID()
    /**
     * The password "secret" set here is the one the login calls below must send to succeed.
     */
    private fun registration() = RegisterRequest(name, null, "secret", null, null, null, null, "en", null)

    @Before
    fun setUp() {
        TestServer.start()
        // Runs after TestServer.start so the session is set up while the server is up; the first
        // test calls it a second time to stand for a new app start.
        XTeleportSession.initialize(app)
    }

    @Test
    fun registerThenLogInKeepsTheTokenForANewSession() = runBlocking {
        XTeleportClient.auth.register(registration())
        val response = XTeleportClient.auth.login(LoginRequest(name, "secret"))
        // A successful login must both set the manager to Authenticated with the returned token
        // and user, and leave that user as userData's last successful data.
        assertEquals(SessionState.Authenticated(response.accessToken, response.user), XTeleportSession.manager.state.value)
        assertEquals(name, XTeleportSession.userData.state.value.lastSuccessfulData()?.user?.login)

        // After re-initializing, the token must come back from storage and still work:
        // fetchProfile succeeds with it and returns this test's login.
        XTeleportSession.initialize(app)
        assertEquals(response.accessToken, XTeleportSession.manager.currentToken())
        assertEquals(name, XTeleportSession.manager.fetchProfile().login)
    }

    @Test
    fun wrongPasswordIsTheInvalidCredentialsErrorAndKeepsTheUserSignedOut() = runBlocking {
        // api.register creates the account without signing in, so the SignedOut state checked at
        // the end is the result of the failed login alone.
        XTeleportClient.api.register(registration())
        // The try expression yields the HttpException, or null if login did not throw, in which
        // case the !! below fails the test.
        val error = try {
            XTeleportClient.auth.login(LoginRequest(name, "wrong"))
            null
        } catch (e: HttpException) {
            e
        }!!
        assertEquals(401, error.code())
        // The server puts the reason under "message" in its JSON error body; the body is read
        // once, here.
        assertEquals("invalid_credentials", JSONObject(error.response()!!.errorBody()!!.string()).optString("message"))
        assertSame(SessionState.SignedOut, XTeleportSession.manager.state.value)
    }

    @Test
    fun a401OnTheProfileExpiresTheSession() = runBlocking {
        val user = XTeleportClient.api.register(registration()).user
        // Saves a token the server does not know, so the profile request inside refresh is
        // answered with 401.
        XTeleportSession.manager.saveAuthenticated("revoked-token", user)
        // refresh takes the profile and services loaders as lambdas; a 401 from the profile must
        // show up as SessionExpired both in the returned state and in the manager's state.
        val state = XTeleportSession.userData.refresh({ XTeleportSession.manager.fetchProfile() }, { XTeleportSession.manager.fetchServices() })
        assertSame(UserDataState.SessionExpired, state)
        assertSame(SessionState.SessionExpired, XTeleportSession.manager.state.value)
        // A separate SessionManager on the same context finds no token, so the expiry cleared what
        // is stored, not only the shared manager.
        assertNull(SessionManager(app).currentToken())
    }

    @Test
    fun aTicketAnsweredWithoutABodyCountsAsCreated() = runBlocking {
        // Calls on api take the Authorization value ready-made, hence the "Bearer " prefix added
        // here.
        val token = "Bearer " + XTeleportClient.api.register(registration()).accessToken
        // Even when creation is answered without a body, the tolerant call must return a ticket
        // with status "created" and the sent description, and the server must list that ticket.
        val ticket = XTeleportClient.api.createSupportTicketTolerant(token, SupportTicketRequest("help"))
        assertEquals("created" to "help", ticket.status to ticket.description)
        assertEquals(listOf("help"), XTeleportClient.api.getTickets(token).map { it.description })
    }
}
