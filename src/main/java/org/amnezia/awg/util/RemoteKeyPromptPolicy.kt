/*
 * Combines six flags: show the prompt only when the fragment is added, a nonblank pending
 * signature differs from the last prompted one, and no dialog or update is active.
 */
package org.amnezia.awg.util

/**
 * Decides whether the remote key prompt should be shown.
 */
object RemoteKeyPromptPolicy {
    fun shouldShow(
        fragmentAdded: Boolean,
        pendingSignature: String?,
        lastPromptedSignature: String?,
        dialogShown: Boolean,
        updateApplying: Boolean,
        manualUpdateActive: Boolean,
    ): Boolean = fragmentAdded &&
        !pendingSignature.isNullOrBlank() &&
        pendingSignature != lastPromptedSignature &&
        !dialogShown &&
        !updateApplying &&
        !manualUpdateActive
}
