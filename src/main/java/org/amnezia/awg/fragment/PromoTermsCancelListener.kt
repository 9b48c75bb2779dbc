/*
 * Cancelling the promo terms dialog resumes the waiting coroutine with false, like declining.
 */
package org.amnezia.awg.fragment

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

internal class PromoTermsCancelListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface) {
        // Skips the resume if the continuation was already completed.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(false))
        }
    }
}
