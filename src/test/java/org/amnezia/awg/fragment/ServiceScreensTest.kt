/*
 * Exercises the eSIM, RDP, XGPS and support dialogs opened from the main screen, with a freshly
 * registered and signed-in user in most tests and the server replacement as backend. Tests that
 * need existing services run inside seeded, which puts temporary answers for the services list and
 * two config downloads around start. Orders and tickets are checked on screen and also read back
 * from the server with the saved token. Payment is chosen by item index in the list dialog the
 * order button shows. Results that come from other threads are awaited rather than read at once.
 */
package org.amnezia.awg.fragment

import android.content.ClipboardManager
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TableLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import java.io.File
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.fragment.MainScreenDriver.all
import org.amnezia.awg.fragment.MainScreenDriver.app
import org.amnezia.awg.fragment.MainScreenDriver.await
import org.amnezia.awg.fragment.MainScreenDriver.click
import org.amnezia.awg.fragment.MainScreenDriver.dialog
import org.amnezia.awg.fragment.MainScreenDriver.find
import org.amnezia.awg.fragment.MainScreenDriver.latestDialog
import org.amnezia.awg.fragment.MainScreenDriver.tap
import org.amnezia.awg.fragment.MainScreenDriver.withServerAnswer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The service screens opened from the main screen's buttons, against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class ServiceScreensTest {
    /**
     * Set by start, or directly by the fallback test, before any use.
     */
    private lateinit var main: TunnelListFragment
    /**
     * The raw access token of the signed-in user; orders and tickets add the "Bearer " prefix.
     */
    private lateinit var token: String

    /**
     * The answer seeded gives for the services list: one eSIM service with a phone number and a QR
     * text, and one RDP service with address, login and password. Their IDs e1 and r1 match the
     * config-download paths in seeded, and ${'$'} puts a literal dollar sign into the raw string.
     */
    private val services = """[{"ID":"e1","serviceType":"eSIM","configContent":"esim1","esim":{"id":"1","user_service_id":"e1","qr_code":"LPA:1${'$'}s.example${'$'}C1","phone_number":"+4477009"}},
        {"ID":"r1","serviceType":"RDP","configContent":"rdp1","serverAddress":"r1.example","login":"u1","password":"pw1"}]"""

    /** Signs a fresh user in on the main screen. */
    private fun start() {
        // signIn = true registers through the auth path, which saves the session as the app's
        // before the screen launches.
        val auth = MainScreenDriver.register(signIn = true)
        token = auth.accessToken
        main = MainScreenDriver.launch()
        // Calling onAuthSuccess directly makes the screen show the signed-in user without going
        // through the login dialog.
        main.onAuthSuccess(auth.user)
    }

    /** Answers services the server replacement never grants. */
    private fun seeded(test: () -> Any?): Unit = withServerAnswer("user/services", 200, services) {
        withServerAnswer("user/services/e1/config-download", 200, "esim1") {
            withServerAnswer("user/services/r1/config-download", 200, "rdp1") { start(); test() }
        }
    }

    @After
    fun close() = MainScreenDriver.close()

    /** Taps a main screen button and returns the dialog fragment it opens under tag. */
    private fun open(button: Int, tag: String): DialogFragment {
        main.tap(button)
        // dialog waits until the fragment under tag is attached and its dialog is showing, so
        // callers can use its view at once.
        return main.dialog(tag)
    }

    /**
     * Waits until the group holds at least one radio button with a String tag, since plans arrive
     * after the dialog opens, and returns the tags in layout order.
     */
    private fun planTags(root: View, group: Int) = await {
        root.findViewById<RadioGroup>(group).all().filterIsInstance<RadioButton>().mapNotNull { it.tag as? String }.takeIf { it.isNotEmpty() }
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()
    private fun assertToast(id: Int) = assertEquals(app.getString(id), toast())

    /**
     * Reads the user's orders straight from the server, independent of what the screen shows.
     */
    private fun orders() = runBlocking { XTeleportClient.api.getOrders("Bearer $token") }

    private fun tickets() = runBlocking { XTeleportClient.api.getTickets("Bearer $token") }.map { it.description }

    /** Orders the first eSIM plan by Telegram and picks the payment option at index which. */
    private fun payEsim(which: Int): View {
        // Waiting for planTags makes sure a plan list exists before ordering, and the contact is
        // filled so validation passes; the order button then shows a list dialog of payment
        // options.
        val esim = open(R.id.nav_esim, "esim").requireView()
        planTags(esim, R.id.rg_tariffs)
        esim.findViewById<EditText>(R.id.et_contact_details).setText("@buyer")
        esim.findViewById<View>(R.id.btn_order_esim).performClick()
        // Clicks the row at position which, as a tap on that option would.
        latestDialog().listView.performItemClick(null, which, 0)
        return esim
    }

    @Test
    fun esimPlansComeFromTheServer() {
        start()
        val esim = open(R.id.nav_esim, "esim").requireView()
        // containsAll keeps the check independent of order and of any further plans.
        assertTrue(planTags(esim, R.id.rg_tariffs).containsAll(listOf("esim-a", "esim-b")))
    }

    /** A Config of its own gives a fresh sandbox whose XTeleportClient reads the API setting anew. */
    @Test
    @Config(instrumentedPackages = ["org.amnezia.awg.unreachable"])
    fun esimPlansFallBackWhenTheServerFailsAndOrderingNeedsLogin() {
        val saved = System.getProperty("xteleport.api")
        // Points the API at an address where the first assertion proves calls fail, so the screen
        // must work without a server.
        System.setProperty("xteleport.api", "http://localhost:1/api/")
        try {
            assertTrue(runCatching { runBlocking { XTeleportClient.api.getTariffs() } }.isFailure)
            main = MainScreenDriver.launch()
            val esim = open(R.id.nav_esim, "esim").requireView()
            // With the server unreachable, the screen still lists the fallback plans, in the order
            // esim-b then esim-a.
            assertEquals(listOf("esim-b", "esim-a"), planTags(esim, R.id.rg_tariffs))
            esim.findViewById<View>(R.id.btn_order_esim).performClick()
            // With nobody signed in, ordering stops at the login-required toast.
            assertToast(R.string.esim_toast_login_required)
        } finally {
            // Restores the property exactly, clearing it if it was unset, so later tests in the
            // same JVM see the original value.
            if (saved == null) System.clearProperty("xteleport.api") else System.setProperty("xteleport.api", saved)
        }
    }

    @Test
    fun esimOrderChecksPlanDeliveryAndContact() {
        start()
        val esim = open(R.id.nav_esim, "esim").requireView()
        planTags(esim, R.id.rg_tariffs)
        val order = esim.findViewById<View>(R.id.btn_order_esim)
        // With no contact typed, the order is refused; an email that is not an address is refused
        // the same way. The contact is still invalid when all plans are unchecked, yet the toast
        // asks for a plan, so the plan check runs before the contact check.
        order.performClick()
        assertToast(R.string.esim_toast_contact_required)
        esim.findViewById<RadioButton>(R.id.rb_email).isChecked = true
        esim.findViewById<EditText>(R.id.et_contact_details).setText("not-an-address")
        order.performClick()
        assertToast(R.string.esim_toast_contact_required)
        esim.findViewById<RadioGroup>(R.id.rg_tariffs).all().filterIsInstance<RadioButton>().forEach { it.isChecked = false }
        order.performClick()
        assertToast(R.string.esim_choose_tariff)
    }

    @Test
    fun cardPaymentOpensTheCheckout() {
        start()
        payEsim(0)
        // Option 0 must open an https page with a VIEW intent; await covers the activity start
        // arriving after the order call.
        val intent = await { shadowOf(app).nextStartedActivity }
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https", intent.data?.scheme)
    }

    @Test
    fun activationCodeOpensTheWalletVoucherEntry() {
        start()
        payEsim(1)
        // Option 1 opens BillingDialogFragment under service-voucher with activate_code set.
        val billing = main.dialog<BillingDialogFragment>("service-voucher")
        assertTrue(billing.requireArguments().getBoolean("activate_code"))
    }

    @Test
    fun balanceOrderStaysUnpaidAndIsListedPending() {
        start()
        val esim = payEsim(2)
        // Option 2 leaves the order unpaid on the server and shows it as processing in the eSIM
        // table.
        assertEquals("unpaid", await { orders().singleOrNull() }.payment_status)
        esim.findViewById<TableLayout>(R.id.tl_esim_table).find(R.string.esim_status_processing)
    }

    @Test
    fun rubleCardCreatesTheOrderAndOpensThePaymentPage() {
        start()
        payEsim(3)
        val page = await { shadowOf(app).nextStartedActivity }.data!!
        // Option 3 opens the payment page with amount 3000 in its query, and the server order
        // records plan esim-b.
        assertEquals("checkout-portal.example", page.host)
        assertEquals("3000", page.getQueryParameter("amount"))
        assertEquals("esim-b", orders().single().plan_id)
    }

    @Test
    fun myEsimsAreListed() = seeded {
        val esim = open(R.id.nav_esim, "esim").requireView()
        // The seeded phone number is listed, and the active-eSIM label becomes visible with it.
        esim.find("+4477009")
        assertTrue(esim.findViewById<View>(R.id.tv_active_esims_label).isShown)
    }

    @Test
    fun installDialogShowsLinkQrCodeAndLpaText() = seeded {
        open(R.id.nav_esim, "esim").requireView().find(R.string.esim_btn_install).performClick()
        // Collects every view of the install dialog, which must show the LPA text both on its own
        // and in its labelled form; single fails unless there is exactly one bitmap image.
        val views = latestDialog().window!!.decorView.all()
        val texts = views.mapNotNull { (it as? TextView)?.text?.toString() }
        // Each \$ is a literal dollar sign, giving the same text as the seeded qr_code.
        val link = "LPA:1\$s.example\$C1"
        assertTrue(texts.contains(link) && texts.contains(app.getString(R.string.esim_install_dialog_lpa_label, link)))
        views.filterIsInstance<ImageView>().mapNotNull { (it.drawable as? BitmapDrawable)?.bitmap }.single()
    }

    @Test
    fun newNumberAndReissueGoToSupport() = seeded {
        val esim = open(R.id.nav_esim, "esim").requireView()
        // Change number files its ticket without a confirmation step, while reissue opens a
        // support dialog that has to be confirmed first.
        esim.find(R.string.service_change_number).performClick()
        await { tickets().firstOrNull { "request to change eSIM number" in it } }
        esim.find(R.string.service_reissue).performClick()
        sendSupportTicket()
        await { tickets().firstOrNull { it.startsWith("eSIM reissue\nService ID: ") } }
    }

    /**
     * Confirms the support dialog under tag, typing text into its only EditText when given. The
     * toast is reset first, so an older success toast cannot end the wait early.
     */
    private fun sendSupportTicket(tag: String = "service-support", text: String? = null) {
        val alert = main.dialog<DialogFragment>(tag).dialog as AlertDialog
        text?.let { alert.window!!.decorView.all().filterIsInstance<EditText>().single().setText(it) }
        ShadowToast.reset()
        alert.click()
        await { app.getString(R.string.support_success).takeIf { it == toast() } }
    }

    @Test
    fun esimConfigIsShownCopiedAndDownloaded() = seeded {
        open(R.id.nav_esim, "esim").requireView().find(R.string.esim_btn_config).performClick()
        val config = latestDialog().window!!.decorView
        config.find("esim1")
        config.find(R.string.esim_config_dialog_btn_copy).performClick()
        // Copy puts the config text on the clipboard. Download writes it to esim.conf in the app's
        // external files directory, which is polled because the write finishes later.
        assertEquals("esim1", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        config.find(R.string.esim_config_dialog_btn_download).performClick()
        assertEquals("esim1", await { File(app.getExternalFilesDir(null), "esim.conf").takeIf { it.exists() } }.readText())
    }

    @Test
    fun rdpPlansAreListed() {
        start()
        val rdp = open(R.id.nav_remote_browser, "browser").requireView()
        // An exact list here: the RDP plans must come in the order rdp-a, rdp-b.
        assertEquals(listOf("rdp-a", "rdp-b"), planTags(rdp, R.id.rg_rdp_plans))
    }

    @Test
    fun rdpBuyChecksTheContactAndOrdersUnpaid() {
        start()
        val rdp = open(R.id.nav_remote_browser, "browser").requireView()
        planTags(rdp, R.id.rg_rdp_plans)
        rdp.findViewById<View>(R.id.btn_buy_browser).performClick()
        // Buying without a contact is refused; with a contact, payment option 2 leaves an unpaid
        // order for rdp-a on the server.
        assertToast(R.string.rdp_error_enter_contact)
        rdp.findViewById<EditText>(R.id.et_rdp_contact).setText("@buyer")
        rdp.findViewById<View>(R.id.btn_buy_browser).performClick()
        latestDialog().listView.performItemClick(null, 2, 0)
        val order = await { orders().singleOrNull() }
        assertEquals("rdp-a" to "unpaid", order.plan_id to order.payment_status)
    }

    @Test
    fun myWorkstationsRevealTheirPassword() = seeded {
        val rdp = open(R.id.nav_remote_browser, "browser").requireView()
        rdp.find("r1.example")
        // The password is listed masked; tapping the masked text replaces it with the real
        // password in the same view.
        val reveal = rdp.find("••••••••")
        reveal.performClick()
        assertEquals("pw1", (reveal as TextView).text.toString())
    }

    @Test
    fun rdpReissueAndPasswordChangeGoToSupport() = seeded {
        val rdp = open(R.id.nav_remote_browser, "browser").requireView()
        rdp.find(R.string.service_reissue).performClick()
        sendSupportTicket()
        rdp.find(R.string.service_password_change).performClick()
        sendSupportTicket()
        // Both tickets must exist, each beginning with its kind and then the Service ID line.
        val sent = tickets()
        assertTrue(sent.any { it.startsWith("RDP reissue\nService ID: ") } && sent.any { it.startsWith("RDP password change\nService ID: ") })
    }

    @Test
    fun rdpConfigIsShownAndDownloaded() = seeded {
        open(R.id.nav_remote_browser, "browser").requireView().find(R.string.rdp_btn_config).performClick()
        val config = latestDialog().window!!.decorView
        config.find("rdp1")
        config.find(R.string.rdp_btn_download).performClick()
        // Waiting for the downloaded toast first makes sure config.rdp is written before it is
        // read.
        await { app.getString(R.string.rdp_downloaded).takeIf { it == toast() } }
        assertEquals("rdp1", File(app.getExternalFilesDir(null), "config.rdp").readText())
    }

    @Test
    fun supportTicketIsSent() {
        start()
        open(R.id.btn_support, "support")
        sendSupportTicket("support", "The app does not connect")
        // The typed text becomes the ticket description as is, and it is the user's only ticket.
        assertEquals(listOf("The app does not connect"), tickets())
    }

    @Test
    fun xgpsDialogOpens() {
        start()
        // requireDialog throws if the fragment has no dialog, so this fails if XGPS opens without
        // one.
        assertTrue(open(R.id.nav_xgps, "xgps").requireDialog().isShowing)
    }
}
