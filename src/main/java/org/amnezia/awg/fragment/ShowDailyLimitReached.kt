/*
 * Shows a daily-limit toast, then disconnects through the tunnel switch when the binding exists.
 */
package org.amnezia.awg.fragment

import android.widget.Toast

internal suspend fun TunnelListFragment.showDailyLimitReached() {
    Toast.makeText(context, "Daily time limit reached.", Toast.LENGTH_LONG).show()
    binding?.tunnelSwitch?.let { switch ->
        performDisconnect(switch)
    }
}
