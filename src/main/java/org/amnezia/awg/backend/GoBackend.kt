/*
 * Runs tunnels on GoTunnel, keeping each running tunnel's handle in running under a lock on that
 * map. setState turns off any running instance of the tunnel before it turns the tunnel on again,
 * and starts or stops VpnService as the map fills or empties. Tunnel and status callbacks run
 * after the lock is released.
 */
package org.amnezia.awg.backend

import android.content.Context
import android.content.Intent
import org.amnezia.awg.config.Config
import org.amnezia.awg.stubs.tunnel.GoTunnel

/**
 * Runs T1 tunnels on the Go tunnel library (GoTunnel) next to the app's VpnService. It starts the
 * service without waiting for it to come up.
 */
class GoBackend(private val context: Context) : Backend {
    class VpnService : android.net.VpnService()

    private class Running(val tunnel: Tunnel, val handle: Int)

    /**
     * Keyed by tunnel name, in insertion order; every access is synchronized on this map.
     */
    private val running = LinkedHashMap<String, Running>()
    private var statusCallback: StatusCallback? = null

    override fun getRunningTunnelNames(): Set<String> = synchronized(running) { running.keys.toSet() }

    /**
     * The result is only ever UP or DOWN, never TOGGLE.
     */
    override fun getState(tunnel: Tunnel): Tunnel.State =
        if (tunnel.name in getRunningTunnelNames()) Tunnel.State.UP else Tunnel.State.DOWN

    override fun getStatistics(tunnel: Tunnel): Statistics {
        val counters = handleOf(tunnel)?.let(GoTunnel::counters) ?: return Statistics()
        return Statistics(counters.rxBytes, counters.txBytes)
    }

    override fun getVersion(): String = GoTunnel.version()

    /**
     * TOGGLE flips the current state. UP on a running tunnel applies [config] anew; UP needs a
     * config.
     */
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val current = getState(tunnel)
        val target = if (state == Tunnel.State.TOGGLE) {
            if (current == Tunnel.State.UP) Tunnel.State.DOWN else Tunnel.State.UP
        } else {
            state
        }
        // Setting DOWN on a tunnel that is already down returns at once, with no callbacks.
        if (target == Tunnel.State.DOWN && current == Tunnel.State.DOWN) return current
        synchronized(running) {
            // Any running instance is turned off first, so UP on a running tunnel restarts it with
            // the new settings.
            running.remove(tunnel.name)?.let { GoTunnel.turnOff(it.handle) }
            if (target == Tunnel.State.UP) {
                // UP with a null config throws IllegalArgumentException after the old instance has
                // already been turned off.
                val settings = requireNotNull(config) { "No config for ${tunnel.name}" }.toAwgQuickString()
                context.startService(Intent(context, VpnService::class.java))
                running[tunnel.name] = Running(tunnel, GoTunnel.turnOn(tunnel.name, settings))
            } else if (running.isEmpty()) {
                // VpnService stops only when the last tunnel goes down.
                context.stopService(Intent(context, VpnService::class.java))
            }
        }
        tunnel.onStateChange(target)
        statusCallback?.onStatusChanged(getRunningTunnelNames().isNotEmpty())
        return target
    }

    override fun setStatusCallback(callback: StatusCallback?) {
        statusCallback = callback
    }

    override fun stopAll() {
        val stopped = synchronized(running) {
            running.values.toList().also {
                it.forEach { entry -> GoTunnel.turnOff(entry.handle) }
                running.clear()
                context.stopService(Intent(context, VpnService::class.java))
            }
        }
        // Each stopped tunnel is told DOWN outside the lock, and the callback receives false even
        // when nothing was running.
        stopped.forEach { it.tunnel.onStateChange(Tunnel.State.DOWN) }
        statusCallback?.onStatusChanged(false)
    }

    /** Milliseconds since the epoch, or -1 while the tunnel is down. */
    override fun getLastHandshake(tunnel: Tunnel): Long =
        handleOf(tunnel)?.let(GoTunnel::counters)?.lastHandshakeMs ?: -1L

    private fun handleOf(tunnel: Tunnel): Int? = synchronized(running) { running[tunnel.name]?.handle }
}
