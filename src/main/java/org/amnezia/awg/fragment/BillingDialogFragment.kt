/*
 * Builds the wallet dialog from cached data first: the account line comes from
 * XTeleportBillingCache, and the tariff rows come from loadTariffsAndRender, which is seeded with
 * XTeleportTariffCache.cached. Redeeming a code goes through performVoucherRedeem, guarded by
 * redeemInProgress. refreshAfterVoucherRedemption reloads the profile and services and then saves
 * them, through the parent TunnelListFragment when there is one or straight into the caches
 * otherwise. confirmPromoTerms turns a yes/no dialog into a suspending Boolean.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.TariffDto
import org.amnezia.awg.backend.api.User
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.session.XTeleportSession
import org.amnezia.awg.databinding.ItemTariffBinding
import org.amnezia.awg.util.AppLanguage
import org.amnezia.awg.util.XTeleportAccountState
import org.amnezia.awg.util.XTeleportBillingCache
import org.amnezia.awg.util.XTeleportTariffCache
import org.json.JSONObject
import retrofit2.HttpException

/**
 * Wallet: tariffs with card checkout, voucher codes, purchased vouchers and the affiliate payout.
 * With the argument "activate_code" it shows only the voucher entry.
 */
class BillingDialogFragment : DialogFragment() {
    /**
     * While true, performVoucherRedeem ignores further calls. Only performVoucherRedeem sets it,
     * so the redeem must reset it before another code is accepted.
     */
    var redeemInProgress = false

    /**
     * Read again on every use, so a sign-in or sign-out after the dialog opened is picked up.
     */
    private val token get() = XTeleportSession.manager.currentToken().orEmpty()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_billing, container, false)

    override fun onStart() {
        super.onStart()
        // A full-width window measures the wallet once at its final width, so wrapped tariff texts
        // cannot squeeze the payout button.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val codeInput = view.findViewById<EditText>(R.id.et_voucher_code)
        view.findViewById<View>(R.id.btn_redeem_voucher).setOnClickListener {
            val code = codeInput.text.toString()
            // Blank input is ignored. Any other code is passed on exactly as typed, with its
            // spaces and case.
            if (code.isNotBlank()) performVoucherRedeem(code, token, view)
        }
        view.findViewById<View>(R.id.btn_purchased_vouchers).setOnClickListener {
            lifecycleScope.launch { ShowPurchasedVouchersCoroutine(token, this@BillingDialogFragment).run() }
        }
        // In activate_code mode the wallet group is hidden and the method stops here, so neither
        // the account line nor the tariffs are loaded.
        if (arguments?.getBoolean("activate_code") == true) {
            view.findViewById<View>(R.id.group_wallet).visibility = View.GONE
            codeInput.requestFocus()
            return
        }
        // Without a cache the user is null, which shows a €0.00 balance, a dash for the address
        // and a disabled payout button.
        renderAccount(view, XTeleportBillingCache.load(requireContext())?.user)
        lifecycleScope.launch { loadTariffsAndRender(token, XTeleportTariffCache.cached, this@BillingDialogFragment, view) }
    }

    private fun renderAccount(view: View, user: User?) {
        val amount = user?.accrued_amount ?: 0.0
        // The TRC20 wallet wins and Solana is the fallback. A user with only sol_wallet set gets
        // that address and an enabled button; a user with neither gets a dash.
        val address = user?.usdt_trc20 ?: user?.sol_wallet
        view.findViewById<TextView>(R.id.tv_affiliate).text = getString(R.string.billing_affiliate, formatEuro(amount), address ?: "—")
        view.findViewById<View>(R.id.btn_withdraw).apply {
            // A payout needs a wallet to send it to.
            isEnabled = address != null
            setOnClickListener {
                // The !! holds because the button is disabled whenever address is null. The amount
                // is the value captured at render time and is not reread on click.
                lifecycleScope.launch { submitWithdrawalRequest(address!!, amount, token, requireContext(), this@BillingDialogFragment) }
            }
        }
    }

    fun renderTariffs(tariffs: List<TariffDto>, view: View, token: String) {
        val list = view.findViewById<LinearLayout>(R.id.ll_tariffs)
        // The list is cleared on each call, so calling it again with fresher tariffs replaces the
        // rows rather than appending to them.
        list.removeAllViews()
        val lang = AppLanguage.current(requireContext())
        val email = XTeleportBillingCache.load(requireContext())?.user?.email.orEmpty()
        // A tariff whose active is null counts as active; only an explicit false hides it. Rows
        // follow ascending sort_order, and sortedBy keeps the server order for equal values.
        tariffs.filter { it.active != false }.sortedBy { it.sort_order }.forEach { tariff ->
            val row = ItemTariffBinding.inflate(layoutInflater, list, true)
            row.tvTitle.text = tariff.getLocalizedTitle(lang)
            row.tvDesc.text = tariff.getLocalizedDescription(lang)
            // Locale.US fixes a dot as the decimal separator. For example, price 5.0 with a null
            // currency prints "5.00 EUR".
            row.tvPrice.text = String.format(Locale.US, "%.2f %s", tariff.price, tariff.currency ?: "EUR")
            row.btnBuy.setOnClickListener {
                // The email is taken from the cached user when the rows are built, so it is empty
                // if there is no cache.
                lifecycleScope.launch { launchStripeCheckout(lang, this@BillingDialogFragment, tariff, "subscription", email, lang, token) }
            }
        }
    }

    /** Shown when the server's tariff list can't be had: the XPN subscription. */
    fun getFallbackTariffs(): List<TariffDto> = listOf(
        TariffDto(
            "xpn-1m", "XPN_1M", "xpn", "global",
            mapOf("en" to "Unlimited XPN", "ru" to "Безлимитный XPN"),
            mapOf("en" to "All countries", "ru" to "Все страны"),
            mapOf("en" to "No daily time limit, all servers", "ru" to "Без дневного лимита, все серверы"),
            5.0, "EUR", 30, mapOf("en" to "30 days", "ru" to "30 дней"), null, true, 1
        )
    )

    fun performVoucherRedeem(code: String, token: String, view: View) {
        if (redeemInProgress) return
        redeemInProgress = true
        lifecycleScope.launch { PerformVoucherRedeemCoroutine(token, code, this@BillingDialogFragment, view).run() }
    }

    /**
     * The dialog's three listeners receive cont and are what resume it. The message falls back to
     * the other language when the preferred one is null.
     */
    suspend fun confirmPromoTerms(messageRu: String?, messageEn: String?): Boolean = suspendCancellableCoroutine { cont ->
        val isRussian = AppLanguage.current(requireContext()) == "ru"
        val dialog = MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.voucher_promo_terms_title)
            .setMessage(if (isRussian) messageRu ?: messageEn else messageEn ?: messageRu)
            .setPositiveButton(R.string.voucher_promo_terms_accept, PromoTermsPositiveClickListener(cont))
            .setNegativeButton(android.R.string.cancel, PromoTermsNegativeClickListener(cont))
            .setOnCancelListener(PromoTermsCancelListener(cont))
            .show()
        // If the caller is cancelled first, the dialog is handed to PromoTermsDialogDismisser.
        cont.invokeOnCancellation(PromoTermsDialogDismisser(dialog))
    }

    /** Loads the profile and services the voucher changed and shows them here and on the main screen. */
    suspend fun refreshAfterVoucherRedemption(token: String, view: View) {
        // The two requests run one after the other. A failure in either propagates to the caller,
        // leaving the caches and the screen untouched.
        val user = XTeleportClient.api.getProfile("Bearer $token")
        val services = XTeleportClient.api.getServices("Bearer $token")
        val parent = parentFragment as? TunnelListFragment
        if (parent != null) {
            parent.applyRefreshedProfile(user, services)
        } else {
            XTeleportAccountState.saveEntitlements(requireContext(), user, services)
            XTeleportBillingCache.save(requireContext(), user, services)
        }
        renderAccount(view, user)
    }

    fun parseServerError(e: HttpException): String {
        // An OkHttp error body can be read only once, so it is read a single time here.
        val body = e.response()?.errorBody()?.string()
        // A body that is not JSON makes JSONObject throw; runCatching turns that into null, and
        // Retrofit's exception message is used instead.
        val message = runCatching { JSONObject(body ?: "").optString("message") }.getOrNull()
        return if (message.isNullOrBlank()) e.message.orEmpty() else message
    }

    /**
     * Always a euro sign with two decimals and a dot, whatever the tariff currency; 3.456 becomes
     * "€3.46".
     */
    fun formatEuro(amount: Double): String = String.format(Locale.US, "€%.2f", amount)
}
