/*
 * Files an affiliate withdrawal request as a support ticket. Once the call returns, it shows a
 * confirmation dialog with the formatted amount and wallet address. An exception from the ticket
 * call or from building the dialog shows an error toast instead.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant

internal suspend fun BillingDialogFragment.submitWithdrawalRequest(
    address: String,
    amount: Double,
    token: String,
    context: Context,
    fragment: BillingDialogFragment
) {
    try {
        // The amount uses Double's default text, so 12.5 appears as €12.5, unlike the formatted
        // amount shown in the dialog.
        val message = "AFFILIATE PROGRAM WITHDRAWAL REQUEST:\nTarget Wallet: $address\nRequested Payout: €$amount\nStatus: Pending manual operator verification."
        XTeleportClient.api.createSupportTicketTolerant("Bearer $token", SupportTicketRequest(message))

        AlertDialog.Builder(context)
            .setTitle(R.string.billing_withdraw_requested_title)
            .setMessage(fragment.getString(R.string.billing_withdraw_requested_message, fragment.formatEuro(amount), address))
            .setPositiveButton(R.string.billing_withdraw_requested_ack, null)
            .show().window?.setBackgroundDrawableResource(R.drawable.bg_dialog_bordered)
    } catch (e: Exception) {
        Toast.makeText(context, fragment.getString(R.string.billing_error_submit_request, e.message ?: ""), Toast.LENGTH_LONG).show()
    }
}
