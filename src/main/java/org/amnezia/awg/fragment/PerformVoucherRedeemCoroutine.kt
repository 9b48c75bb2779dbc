/*
 * Redeems a voucher code by first previewing it, asking the user to accept promo terms when the
 * preview kind is "promo", and then redeeming it. If the server returns a checkout URL, it is
 * opened and the flow stops there; otherwise the fragment refreshes and success toasts are shown.
 * Each exception type maps to its own toast. The fragment's redeemInProgress flag is cleared in
 * finally on every exit path, including the early returns.
 */
package org.amnezia.awg.fragment

import android.content.Intent
import android.net.Uri

import java.io.IOException
import java.util.concurrent.CancellationException

import org.amnezia.awg.R
import org.amnezia.awg.backend.api.VoucherCode
import org.amnezia.awg.backend.api.VoucherPreviewRequest
import org.amnezia.awg.backend.api.VoucherRedeemRequest
import org.amnezia.awg.backend.api.XTeleportClient

import retrofit2.HttpException

internal class PerformVoucherRedeemCoroutine(
    internal val token: String,
    internal val code: String,
    internal val fragment: BillingDialogFragment,
    internal val view: android.view.View
) {
    suspend fun run() {
        try {
            // Preview and redeem both send the same normalized code, so both requests refer to the
            // same voucher.
            val preview = XTeleportClient.api.previewVoucher(
                bearerToken = "Bearer $token",
                request = VoucherPreviewRequest(VoucherCode.normalize(code))
            )
            if (preview.kind == "promo") {
                val confirmed = fragment.confirmPromoTerms(preview.message_ru, preview.message_en)
                // Declining the terms returns without redeeming, and finally still clears
                // redeemInProgress.
                if (!confirmed) return
            }
            // confirm_promo is true only for promo vouchers, and this point is reached only
            // after the user confirmed.
            val response = XTeleportClient.api.redeemVoucher(
                bearerToken = "Bearer $token",
                request = VoucherRedeemRequest(
                    code = VoucherCode.normalize(code),
                    confirm_promo = preview.kind == "promo"
                )
            )

            val checkoutUrl = response.checkoutUrl
            // A non-blank checkout URL means payment is still needed, so the refresh and the
            // success toast are skipped.
            if (!checkoutUrl.isNullOrBlank()) {
                fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(response.checkoutUrl)))
                return
            }

            var refreshFailed = false
            // A refresh failure is caught so that the redemption, already done on the server, is
            // still reported as a success; a second toast then notes the refresh problem.
            try {
                fragment.refreshAfterVoucherRedemption(token, view)
            } catch (e: Exception) {
                refreshFailed = true
            }
            android.widget.Toast.makeText(
                fragment.context,
                fragment.getString(R.string.voucher_success),
                android.widget.Toast.LENGTH_LONG
            ).show()
            if (refreshFailed) {
                android.widget.Toast.makeText(
                    fragment.context,
                    fragment.getString(R.string.voucher_refresh_failed),
                    android.widget.Toast.LENGTH_LONG
                ).show()
            }
        } catch (e: HttpException) {
            val errorMessage = fragment.parseServerError(e)
            android.widget.Toast.makeText(fragment.context, errorMessage, android.widget.Toast.LENGTH_LONG).show()
        } catch (e: IOException) {
            android.widget.Toast.makeText(fragment.context, fragment.getString(R.string.auth_error_network), android.widget.Toast.LENGTH_LONG).show()
        } catch (e: CancellationException) {
            android.util.Log.i("BillingDialog", "Voucher request cancelled: ${e.message ?: "no reason"}")
            throw e
        } catch (e: Exception) {
            val msg = fragment.getString(R.string.voucher_error_unknown) + ": " + e.message
            android.widget.Toast.makeText(fragment.context, msg, android.widget.Toast.LENGTH_LONG).show()
        } finally {
            fragment.redeemInProgress = false
        }
    }
}
