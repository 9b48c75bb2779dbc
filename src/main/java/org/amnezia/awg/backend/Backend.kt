/*
 * Contract for tunnel backends: per-tunnel state, counters and handshake time, state changes,
 * stopping every tunnel, and a status callback.
 */
package org.amnezia.awg.backend

import org.amnezia.awg.config.Config

interface Backend {
    fun getRunningTunnelNames(): Set<String>
    fun getState(tunnel: Tunnel): Tunnel.State
    fun getStatistics(tunnel: Tunnel): Statistics
    fun getVersion(): String
    fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State
    fun setStatusCallback(callback: StatusCallback?)
    fun stopAll()
    fun getLastHandshake(tunnel: Tunnel): Long
}
