package org.amnezia.awg.backend

import android.content.Context
import org.amnezia.awg.config.Config

class GoBackend(context: Context) : Backend {
    class VpnService : android.net.VpnService()

    override fun getRunningTunnelNames(): Set<String> = TODO()
    override fun getState(tunnel: Tunnel): Tunnel.State = TODO()
    override fun getStatistics(tunnel: Tunnel): Statistics = TODO()
    override fun getVersion(): String = TODO()
    override fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State = TODO()
    override fun setStatusCallback(callback: StatusCallback?): Unit = TODO()
    override fun stopAll() = Unit
    override fun getLastHandshake(tunnel: Tunnel): Long = TODO()
}
