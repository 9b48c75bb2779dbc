package org.amnezia.awg.fragment

// placeholder (mainscreen): call-site stand-in for the settings dialog; dropped for the owner's version.

import androidx.fragment.app.DialogFragment

class XTeleportSettingsDialogFragment : DialogFragment()
