package org.amnezia.awg.fragment

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import org.amnezia.awg.R

/** Opened by the bottom bar's xGPS button; the app defines nothing of the feature beyond its name. */
class XGpsDialogFragment : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog =
        AlertDialog.Builder(requireContext()).setTitle(R.string.xgps_title).setPositiveButton(android.R.string.ok, null).create()
}
