/*
 * Dismisses the held dialog on every invocation and ignores the cause, which may be null.
 */
package org.amnezia.awg.fragment

import androidx.appcompat.app.AlertDialog

internal class PromoTermsDialogDismisser(
    private val dialog: AlertDialog
) : Function1<Throwable?, Unit> {
    override fun invoke(cause: Throwable?) = dialog.dismiss()
}
