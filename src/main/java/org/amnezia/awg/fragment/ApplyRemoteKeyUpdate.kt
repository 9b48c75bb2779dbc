/*
 * Applies a pending remote key update and shows the result in a toast, then reconnects if the
 * update succeeded. The finally block closes the progress dialog and clears isKeyUpdateApplying
 * whether the update succeeded, failed or threw.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import org.amnezia.awg.R
import org.amnezia.awg.worker.RemoteKeyUpdateManager

internal suspend fun TunnelListFragment.applyRemoteKeyUpdate(context: Context, progressDialog: AlertDialog) {
    try {
        RemoteKeyUpdateManager.applyPendingUpdate(context)
            .onSuccess { installedCount ->
                Toast.makeText(
                    context,
                    getString(R.string.remote_key_update_success, installedCount),
                    Toast.LENGTH_LONG
                ).show()
                // The reconnect only runs after a successful install, so a failed update leaves
                // the current connection as it is.
                reconnectAfterRemoteKeyUpdate()
            }
            .onFailure { error ->
                Log.e("TunnelList", "Remote key update failed", error)
                // The error message may be null, so orEmpty keeps the string format from receiving
                // null.
                Toast.makeText(
                    context,
                    getString(R.string.remote_key_update_error, error.message.orEmpty()),
                    Toast.LENGTH_LONG
                ).show()
            }
    } finally {
        progressDialog.dismiss()
        isKeyUpdateApplying = false
    }
}
