/*
 * Sends a Red Mode access request to support as a ticket and reports the result to the user. On
 * success it shows a confirmation toast and closes the dialog. On any exception but a cancellation
 * it shows the error text and restores the button's enabled state and label so the user can try
 * again.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.CancellationException
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant

/** Отправка заявки Red Mode в поддержку. */
internal suspend fun requestRedMode(
    redModeFragment: RedModeDialogFragment,
    token: String,
    context: Context,
    button: MaterialButton
) {
    try {
        val parent = redModeFragment.parentFragment as? TunnelListFragment
        // The name falls back to "user" when the dialog's parent is not a TunnelListFragment or
        // the parent's name is null.
        val userName = parent?.userName ?: "user"
        val message = buildString {
            append("RED MODE (Reverse xPN) REQUEST\n")
            append("User: $userName\n")
            append("Requesting Red Mode access for annual premium plan.")
        }
        XTeleportClient.api
            .createSupportTicketTolerant("Bearer $token", SupportTicketRequest(message))
        Toast.makeText(
            context,
            context.getString(R.string.red_mode_sent_ok),
            Toast.LENGTH_LONG
        ).show()
        redModeFragment.dismiss()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        val detail = e.message.orEmpty()
        Toast.makeText(
            context,
            context.getString(R.string.red_mode_sent_fail, detail),
            Toast.LENGTH_LONG
        ).show()
        // This undoes the disabled, relabelled button state, so only the failure path leaves the
        // dialog usable for a retry.
        button.isEnabled = true
        button.text = context.getString(R.string.red_mode_request_btn)
    }
}
