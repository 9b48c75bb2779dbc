/*
 * A named tunnel that is told about each of its state changes.
 */
package org.amnezia.awg.backend

interface Tunnel {
    enum class State { DOWN, TOGGLE, UP }

    val name: String

    fun onStateChange(newState: State)
}
