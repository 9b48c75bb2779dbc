/*
 * Builds an AlertDialog around a multi-line EditText and sends its trimmed text as a ticket, using
 * the token of the parent TunnelListFragment. On success it shows a toast and dismisses the
 * dialog. On failure it toasts the error message and keeps the typed text, so the user can send
 * again.
 */
package org.amnezia.awg.fragment

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.SupportTicketRequest
import org.amnezia.awg.backend.api.XTeleportClient
import org.amnezia.awg.backend.api.createSupportTicketTolerant

/** Sends the typed text as a support ticket; arguments["description"] prefills it. */
class SupportTicketDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val input = EditText(requireContext()).apply {
            // A missing description argument gives null, which leaves the field empty.
            setText(arguments?.getString("description"))
            setHint(R.string.support_ticket_hint)
            minLines = 4
        }
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle(R.string.support_ticket_title)
            .setView(input)
            .setPositiveButton(R.string.support_ticket_send, null)
            .setNegativeButton(R.string.btn_cancel, null)
            .create()
        // The send listener is set once shown, so the dialog stays open until the ticket is sent.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // Without a TunnelListFragment parent the token is empty, and the request still
                // goes out with it.
                val token = (parentFragment as? TunnelListFragment)?.getUserToken().orEmpty()
                lifecycleScope.launch {
                    try {
                        // The trimmed text is sent even when it is blank.
                        XTeleportClient.api.createSupportTicketTolerant("Bearer $token", SupportTicketRequest(input.text.toString().trim()))
                        Toast.makeText(context, R.string.support_success, Toast.LENGTH_LONG).show()
                        dismiss()
                    } catch (e: Exception) {
                        Toast.makeText(context, getString(R.string.support_ticket_failed, e.message), Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
        return dialog
    }
}
