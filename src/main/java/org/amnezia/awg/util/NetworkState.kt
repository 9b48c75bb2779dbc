/*
 * Follows the device's default network and calls onChange(old, new) only when its transport type
 * actually changes. bindNetworkListener seeds the type from the active network before registering
 * the callback, so the first callback with that same type reports nothing. update is synchronized,
 * so each old value handed to onChange is the one its caller replaced.
 */
package org.amnezia.awg.util

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

/**
 * Follows the default network and reports each change of its type as (old, new).
 */
class NetworkState(context: Context, private val onChange: (NetworkType, NetworkType) -> Unit) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private var type = NetworkType.NONE

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = update(typeOf(capabilities))
        override fun onLost(network: Network) = update(NetworkType.NONE)
    }

    fun bindNetworkListener() {
        type = connectivity.getNetworkCapabilities(connectivity.activeNetwork)?.let(::typeOf) ?: NetworkType.NONE
        connectivity.registerDefaultNetworkCallback(callback)
    }

    fun unbindNetworkListener() {
        connectivity.unregisterNetworkCallback(callback)
    }

    @Synchronized
    private fun update(newType: NetworkType) {
        if (newType == type) return
        val oldType = type
        type = newType
        onChange(oldType, newType)
    }

    /**
     * Wi-Fi is checked first, so a network that reports both Wi-Fi and cellular counts as WIFI;
     * any transport not listed here gives OTHER.
     */
    private fun typeOf(capabilities: NetworkCapabilities): NetworkType = when {
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
        capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
        else -> NetworkType.OTHER
    }
}
