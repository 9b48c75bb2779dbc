/*
 * The negative button resumes the waiting coroutine with false, the same result a cancel gives.
 */
package org.amnezia.awg.fragment

import android.content.DialogInterface
import kotlinx.coroutines.CancellableContinuation

internal class PromoTermsNegativeClickListener(
    private val continuation: CancellableContinuation<Boolean>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // A click after the continuation is no longer active does nothing.
        if (continuation.isActive) {
            continuation.resumeWith(Result.success(false))
        }
    }
}
