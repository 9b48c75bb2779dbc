/*
 * Drives the billing dialog of the main screen under Robolectric. Each test registers a fresh
 * login, signs in, taps the left action button and gets the "billing" dialog, then checks tariffs,
 * card checkout, voucher redemption, purchased vouchers or payout. Results are read from the
 * dialog's views, from the next browser intent, from the clipboard or from the server's own API.
 * MainScreenDriver.close runs after every test.
 */
package org.amnezia.awg.fragment

import android.content.ClipboardManager
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import kotlinx.coroutines.runBlocking
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.ItemTariffBinding
import org.amnezia.awg.fragment.MainScreenDriver.alert
import org.amnezia.awg.fragment.MainScreenDriver.dialog
import org.amnezia.awg.fragment.MainScreenDriver.app
import org.amnezia.awg.fragment.MainScreenDriver.await
import org.amnezia.awg.fragment.MainScreenDriver.click
import org.amnezia.awg.fragment.MainScreenDriver.signIn
import org.amnezia.awg.fragment.MainScreenDriver.tap
import org.amnezia.awg.fragment.MainScreenDriver.type
import org.amnezia.awg.fragment.MainScreenDriver.withServerAnswer
import org.amnezia.awg.util.XTeleportTariffCache
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WalletFlowTest {
    /**
     * The nanoTime suffix gives each test instance its own login, so every test registers a
     * distinct user.
     */
    private val login = "w${System.nanoTime()}"

    @After
    fun close() = MainScreenDriver.close()

    /**
     * register must come before launch and signIn. trc20 is passed through to register, and only
     * the payout test sets it. The main screen is returned too, so a test can reopen the dialog.
     */
    private fun openWallet(trc20: String? = null): Pair<TunnelListFragment, BillingDialogFragment> {
        MainScreenDriver.register(login, trc20 = trc20)
        val main = MainScreenDriver.launch()
        main.signIn(login)
        main.tap(R.id.btn_left_action)
        return main to main.dialog("billing")
    }

    /**
     * Binds each child of ll_tariffs as an ItemTariffBinding and reads its title, in display
     * order. The list stays empty until tariffs are loaded, which is why callers await a non-empty
     * result.
     */
    private fun BillingDialogFragment.titles(): List<String> {
        val list = requireView().findViewById<LinearLayout>(R.id.ll_tariffs)
        return (0 until list.childCount).map { ItemTariffBinding.bind(list.getChildAt(it)).tvTitle.text.toString() }
    }

    /**
     * nextStartedActivity pops intents, so any started activity that is not ACTION_VIEW is
     * consumed and skipped while await polls. The non-null assertion fails if the view intent
     * carries no data.
     */
    private fun nextBrowserUrl() = await { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW } }.dataString!!

    @Test
    fun tariffsFromTheServerAndTheFallbackListWhenItFails() {
        // Clearing the cache makes the first opening depend on the server, so the 500 answer
        // reaches the fallback path.
        XTeleportTariffCache.cached = null
        // Only the first opening runs under the 500 answer. The wait for titles stays inside the
        // block so the dialog finishes loading before the normal answer returns.
        val (main, failed) = withServerAnswer("tariffs", 500, "{\"message\":\"down\"}") {
            openWallet().also { (_, billing) -> await<Boolean> { billing.titles().isNotEmpty() } }
        }
        // With the server failing, the dialog shows the English titles of the fallback tariffs in
        // their given order.
        assertEquals(failed.getFallbackTariffs().map { it.getLocalizedTitle("en") }, failed.titles())
        failed.dismiss()
        // Reopening after dismiss fetches the tariffs again, this time with the normal answer.
        main.tap(R.id.btn_left_action)
        val billing = main.dialog<BillingDialogFragment>("billing")
        // The expected list is the server's tariffs sorted by sort_order, as English titles.
        val served = runBlocking { XTeleportClient.api.getTariffs() }.sortedBy { it.sort_order }.map { it.getLocalizedTitle("en") }
        await { billing.titles() == served }
    }

    @Test
    fun cardCheckoutOpensTheServersCheckoutUrl() {
        val (_, billing) = openWallet()
        await { billing.titles().isNotEmpty() }
        // Clicking buy on the first tariff row must open a browser view of the server's checkout
        // URL.
        billing.requireView().findViewById<LinearLayout>(R.id.ll_tariffs).getChildAt(0).findViewById<View>(R.id.btn_buy).performClick()
        assertTrue(nextBrowserUrl().startsWith("https://checkout-host.example/checkout/"))
    }

    @Test
    fun promoVoucherShowsItsTermsAndRedeemsAfterAcceptance() {
        val (_, billing) = openWallet()
        // The typed code is a promo voucher, so redeeming first shows its terms alert, and the
        // alert's message must be the terms text.
        billing.type(R.id.et_voucher_code, "wel-come")
        billing.tap(R.id.btn_redeem_voucher)
        val terms = alert(R.string.voucher_promo_terms_title)
        assertEquals("One month of xPN at half price, renewing at the full price.",
            terms.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Accepting the terms continues the redemption.
        terms.click()
        // The replacement answers every redeem with an unpaid checkout, which opens in the browser.
        assertTrue(nextBrowserUrl().contains("/checkout/"))
        // The redeem flag must clear after the checkout opens, so the dialog is not left busy.
        await { !billing.redeemInProgress }
    }

    @Test
    fun purchasedVouchersAreListedAndAnUnusedOneIsCopiedAndRedeemed() {
        val (_, billing) = openWallet()
        // There are two purchases: an unused one (used_count 0) and a used one (used_count 1). The
        // list marks the used code with a check suffix.
        val owned = """[{"id":"p1","voucher":{"code":"GIFT1M","used_count":0}},{"id":"p2","voucher":{"code":"WELCOME","used_count":1}}]"""
        withServerAnswer("user/purchased-vouchers", 200, owned) {
            billing.tap(R.id.btn_purchased_vouchers)
            val list = alert(R.string.billing_purchased_vouchers).listView
            assertEquals(listOf("GIFT1M", "WELCOME ✓"), (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
            // Clicking item 0, the unused GIFT1M, copies its code to the clipboard and redeems it,
            // which ends in a checkout in the browser.
            list.performItemClick(null, 0, 0)
        }
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("GIFT1M", clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertTrue(nextBrowserUrl().contains("/checkout/"))
    }

    @Test
    fun payoutRequestIsSentAsASupportTicket() {
        // The registered TRC20 wallet must appear in the support ticket that the withdraw button
        // sends.
        val (_, billing) = openWallet(trc20 = "TPayoutWallet")
        billing.tap(R.id.btn_withdraw)
        alert(R.string.billing_withdraw_requested_title)
        // The tickets are read with the session's current token. single() requires exactly one
        // ticket for this fresh user.
        val tickets = runBlocking { XTeleportClient.api.getTickets("Bearer " + XTeleportSession.manager.currentToken()) }
        assertTrue(tickets.single().description.contains("Target Wallet: TPayoutWallet"))
    }
}
