package org.amnezia.awg.fragment

import androidx.fragment.app.Fragment

/** Placeholder for mainscreen's TunnelListFragment: only what the settings dialog calls. */
class TunnelListFragment : Fragment() {
    fun applySettingsPreferences() {}
    fun onRemoteKeysInstalled() {}
}
