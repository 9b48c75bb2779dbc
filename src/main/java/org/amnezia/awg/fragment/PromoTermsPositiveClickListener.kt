/*
 * The positive button resumes the waiting coroutine with true, the only listener here that yields
 * acceptance.
 */
package org.amnezia.awg.fragment

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

internal class PromoTermsPositiveClickListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // Inactive continuations are left alone, so a late click has no effect.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(true))
        }
    }
}
