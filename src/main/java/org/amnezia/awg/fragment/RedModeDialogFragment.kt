package org.amnezia.awg.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import kotlinx.coroutines.launch
import org.amnezia.awg.R

/** Lets a user without the premium plan ask support for Red Mode access (requestRedMode). */
class RedModeDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val button = MaterialButton(requireContext()).apply {
            setText(R.string.red_mode_request_btn)
            setOnClickListener {
                isEnabled = false
                setText(R.string.red_mode_sending)
                val token = (parentFragment as? TunnelListFragment)?.getUserToken().orEmpty()
                lifecycleScope.launch { requestRedMode(this@RedModeDialogFragment, token, requireContext(), this@apply) }
            }
        }
        return AlertDialog.Builder(requireContext())
            .setTitle(R.string.red_mode_request_title)
            .setMessage(R.string.red_mode_request_msg)
            .setView(button)
            .setNegativeButton(R.string.btn_cancel, null)
            .create()
    }
}
