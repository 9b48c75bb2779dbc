/*
 * Transport kinds that NetworkState reports; NONE means there is no default network.
 */
package org.amnezia.awg.util

enum class NetworkType { NONE, WIFI, CELLULAR, ETHERNET, OTHER }
