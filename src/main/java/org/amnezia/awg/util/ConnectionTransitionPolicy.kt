/*
 * Stateless predicates combine the user's intent, the switch state and live connection flags into
 * transition decisions, and each returns true only when all its inputs agree.
 */
package org.amnezia.awg.util

internal object ConnectionTransitionPolicy {
    /**
     * True only when a connection is wanted and switched on but nothing is active, attempting,
     * disconnecting or changing mode, so any operation in flight blocks it.
     */
    fun shouldKickstartMissingConnection(
        userWantsConnect: Boolean,
        switchChecked: Boolean,
        connectionActuallyActive: Boolean,
        connectionAttemptActive: Boolean,
        disconnectActive: Boolean,
        modeTransitionActive: Boolean,
    ): Boolean {
        return userWantsConnect &&
            switchChecked &&
            !connectionActuallyActive &&
            !connectionAttemptActive &&
            !disconnectActive &&
            !modeTransitionActive
    }

    fun shouldPreserveConnectionAfterSelectionChange(
        userWantsConnect: Boolean,
        switchChecked: Boolean,
    ): Boolean {
        return userWantsConnect && switchChecked
    }

    /**
     * Differs from shouldPreserveConnectionAfterSelectionChange by also requiring a live
     * connection.
     */
    fun shouldReconnectAfterModeChange(
        userWantsConnect: Boolean,
        switchChecked: Boolean,
        connectionActuallyActive: Boolean,
    ): Boolean {
        return userWantsConnect && switchChecked && connectionActuallyActive
    }

    fun shouldRenderConnectedUi(
        userWantsConnect: Boolean,
        connectionActuallyActive: Boolean,
    ): Boolean {
        return userWantsConnect && connectionActuallyActive
    }
}
