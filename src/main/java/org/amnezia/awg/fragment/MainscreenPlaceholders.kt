package org.amnezia.awg.fragment

// placeholder (mainscreen): call-site stand-ins for classes owned by services and settings;
// the integrator drops this file for the owners' versions.

import androidx.fragment.app.DialogFragment

class SupportTicketDialogFragment : DialogFragment()
class XGpsDialogFragment : DialogFragment()
class EsimDialogFragment : DialogFragment()
class RemoteBrowserDialogFragment : DialogFragment()
class XTeleportSettingsDialogFragment : DialogFragment()
