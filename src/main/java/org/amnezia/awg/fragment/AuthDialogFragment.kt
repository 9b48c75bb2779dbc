/*
 * Shows one dialog layout in two modes chosen by a boolean argument. Login hides the registration
 * group, registration shows it, and the title and the submit label both follow the mode. A tap
 * reads the form fields, disables the button and runs performAuth in the fragment's lifecycle
 * scope, then enables the button again once performAuth returns.
 */
package org.amnezia.awg.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import org.amnezia.awg.R

/**
 * Login or registration form; the submit goes to performAuth, which reports to the parent
 * TunnelListFragment.
 */
class AuthDialogFragment : DialogFragment() {
    /**
     * requireArguments throws when the fragment has no arguments, so create it only through
     * newInstance.
     */
    val isRegistering: Boolean get() = requireArguments().getBoolean(ARG_REGISTERING)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_auth, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val title = if (isRegistering) R.string.btn_register_title else R.string.btn_login_title
        view.findViewById<TextView>(R.id.tv_auth_title).setText(title)
        view.findViewById<View>(R.id.group_register).visibility = if (isRegistering) View.VISIBLE else View.GONE
        val submit = view.findViewById<Button>(R.id.btn_auth_submit)
        submit.setText(title)
        submit.setOnClickListener {
            fun field(id: Int) = view.findViewById<EditText>(id).text.toString().trim()
            // Disabling before the launch keeps a second tap from starting another submit while
            // one is running.
            submit.isEnabled = false
            lifecycleScope.launch {
                // The password is read without trim, unlike the other fields, so any leading or
                // trailing spaces in it are kept.
                performAuth(
                    field(R.id.et_login), field(R.id.et_email), view.findViewById<EditText>(R.id.et_password).text.toString(),
                    field(R.id.et_telegram), field(R.id.et_whatsapp), field(R.id.et_trc20), field(R.id.et_solana), field(R.id.et_promo)
                )
                submit.isEnabled = true
            }
        }
    }

    companion object {
        private const val ARG_REGISTERING = "is_registering"

        fun newInstance(isRegistering: Boolean) = AuthDialogFragment().apply {
            // The mode lives in the arguments bundle, so it survives the fragment being recreated.
            arguments = bundleOf(ARG_REGISTERING to isRegistering)
        }
    }
}
