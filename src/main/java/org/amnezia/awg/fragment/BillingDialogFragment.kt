package org.amnezia.awg.fragment

import androidx.fragment.app.DialogFragment

/** placeholder: billing's BillingDialogFragment replaces it. */
class BillingDialogFragment : DialogFragment()
