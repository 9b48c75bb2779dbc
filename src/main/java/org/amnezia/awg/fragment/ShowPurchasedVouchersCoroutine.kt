/*
 * Fetches the user's purchased vouchers and lists them in a dialog, marking each voucher whose
 * used_count is above zero with a check mark. Tapping an entry copies its code to the clipboard.
 * If that voucher has never been used and the fragment still has a view, tapping also starts
 * redemption through the fragment. Any exception during the fetch or while building the dialog
 * becomes a toast showing its message.
 */
package org.amnezia.awg.fragment

import org.amnezia.awg.R
import org.amnezia.awg.backend.api.XTeleportClient

internal class ShowPurchasedVouchersCoroutine(
    internal val token: String,
    internal val fragment: BillingDialogFragment
) {
    suspend fun run() {
        try {
            val vouchers = XTeleportClient.api.purchasedVouchers(bearerToken = "Bearer $token")
            val labels = vouchers.map {
                val voucher = it.voucher
                // A null voucher shows as an empty label and counts as unused, which keeps labels
                // aligned with list indices; for example, code X with used_count 2 becomes "X ✓".
                val code = voucher?.code ?: ""
                val usedCount = voucher?.used_count ?: 0
                code + (if (usedCount > 0) " ✓" else "")
            }.toTypedArray()
            com.google.android.material.dialog.MaterialAlertDialogBuilder(fragment.requireContext())
                .setTitle(R.string.billing_purchased_vouchers)
                .apply {
                    if (vouchers.isEmpty()) setMessage(R.string.billing_no_owned_vouchers)
                    else setItems(labels) { _, which ->
                        val selected = vouchers[which].voucher
                        if (selected != null) {
                            val clipboard = fragment.requireContext().getSystemService(android.content.Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("Voucher", selected.code))

                            if (selected.used_count == 0) {
                                // With no view, redemption is skipped, but the code stays copied.
                                fragment.view?.let { v ->
                                    fragment.performVoucherRedeem(selected.code, token, v)
                                }
                            }
                        }
                    }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
        } catch (e: Exception) {
            // The click handler runs after run has returned, so exceptions thrown inside it are
            // not caught here.
            android.widget.Toast.makeText(fragment.context, e.message, android.widget.Toast.LENGTH_LONG).show()
        }
    }
}
