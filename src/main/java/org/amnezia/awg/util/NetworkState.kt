package org.amnezia.awg.util

import android.content.Context

class NetworkState(context: Context, private val onChange: (NetworkType, NetworkType) -> Unit) {
    fun bindNetworkListener() = Unit
    fun unbindNetworkListener() = Unit
}
