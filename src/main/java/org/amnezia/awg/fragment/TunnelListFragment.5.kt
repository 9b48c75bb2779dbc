package org.amnezia.awg.fragment

import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.amnezia.awg.Application
import org.amnezia.awg.backend.Tunnel
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.model.ObservableTunnel

class TunnelListFragment : Fragment() {

    private var binding: TunnelListFragmentBinding? = null

    private var fastConfigIndex = 0
    private var isRedModeActive = false
    private var isFallbackEnabled = true
    private var selectedRussiaTunnelName: String? = "russia_moscow"
    private val backendCommandMutex = Mutex()

    private fun handleConnectionFailure() {
        lifecycleScope.launch(Dispatchers.Main) {
            Toast.makeText(context, "Connection failed", Toast.LENGTH_LONG).show()
            binding?.tunnelSwitch?.let { performDisconnect(it) }
        }
    }

    companion object

    private suspend fun connectAmnezia(generation: Long) {
        try {
            // Holding the lock serialises backend commands, so the generation check below must run
            // after the lock is acquired.
            backendCommandMutex.withLock {
            // Skip if a newer connection command arrived while waiting for the lock
            if (!isConnectionCommandCurrent(generation)) {
                return
            }
            
            val manager = Application.getTunnelManager()
            val tunnels = manager.getTunnels()
            val targetName: String
            val targetTunnel: ObservableTunnel? = if (isRedModeActive) {
                // Dynamic Russia tunnels
                val russiaTunnels = (requireContext().assets.list("russia") ?: emptyArray())
                    .filter { it.endsWith(".conf") }
                    .map { "russia_" + it.removeSuffix(".conf") }
                
                val selected = selectedRussiaTunnelName
                // An asset "russia/kazan.conf" becomes "russia_kazan". A saved name with no
                // matching asset falls back to "russia_moscow", and that fallback is persisted.
                targetName = if (selected != null && russiaTunnels.contains(selected)) selected else "russia_moscow"
                selectedRussiaTunnelName = targetName
                
                savePersistentData()
                
                // This reverses the naming above: "russia_moscow" maps to "russia/moscow.conf".
                val configPath = "russia/${targetName.removePrefix("russia_")}.conf"
                val config = withContext(Dispatchers.IO) {
                    loadLocalConfig(configPath)
                }
                val existing = tunnels[targetName]
                if (existing == null) {
                    try {
                        manager.create(targetName, config!!)
                    } catch (e: IllegalArgumentException) {
                        // If create throws IllegalArgumentException, reuse whatever tunnel is now
                        // registered under that name. This may still be null.
                        manager.getTunnels()[targetName]
                    }
                } else {
                    // An existing tunnel is re-synced with the bundled config on every connect.
                    existing.setConfigAsync(config!!)
                    existing
                }
            } else {
                // fastConfigIndex is zero-based, so index 0 maps to "client1".
                targetName = "client${fastConfigIndex + 1}"
                // If selected tunnel doesn't exist, fallback to client1
                tunnels[targetName] ?: tunnels["client1"]
            }
            
            if (isConnectionCommandCurrent(generation)) {
                binding?.tunnel = targetTunnel
                // This throw is handled by the generic catch below, which shows the failure toast
                // and may rotate.
                if (targetTunnel == null) throw IllegalStateException("No Amnezia tunnel is available for $targetName")
                targetTunnel.setStateAsync(Tunnel.State.UP)
                // A newer command arrived while the tunnel was being brought up
                if (!isConnectionCommandCurrent(generation)) {
                    withContext(Dispatchers.IO) { staleCommandCleanup() }
                }
            }
        }
        } catch (error: CancellationException) {
            val reason = error.message ?: "no reason"
            Log.i("TunnelList", "Amnezia connect cancelled generation=$generation reason=$reason")
            // Cancellation is rethrown so it propagates; it is not treated as a connection
            // failure.
            throw error
        } catch (e: Exception) {
            Log.e("TunnelList", "Amnezia connection failed generation=$generation", e)
            // Failures of superseded commands are only logged.
            if (!isConnectionCommandCurrent(generation)) return
            val messageText = if (isRedModeActive) "Connection failed" else "Connection failed, trying next..."
            Toast.makeText(context, messageText, Toast.LENGTH_SHORT).show()
            if (isFallbackEnabled && !isRedModeActive) {
                rotateConnection()
            }
        }
    }
}
