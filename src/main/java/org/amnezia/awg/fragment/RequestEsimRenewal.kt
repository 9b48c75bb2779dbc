/*
 * Asks the server for a ruble checkout link, using the user name of the parent TunnelListFragment,
 * and opens it, or shows an error toast.
 */
package org.amnezia.awg.fragment

import android.content.Context
import android.widget.Toast
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.UserService
import org.amnezia.awg.util.RublePaymentLauncher

/** Opens a ruble invoice for the renewal amount (euros) in a browser tab. */
internal suspend fun requestEsimRenewal(userToken: String, amount: Double, context: Context, fragment: EsimDialogFragment, esim: UserService) {
    // Without that parent or a user name, the function returns with no toast.
    val userName = (fragment.parentFragment as? TunnelListFragment)?.getUserName() ?: return
    RublePayment.createInvoiceUrl(amount, userName)?.let { RublePaymentLauncher.open(context, it) }
        ?: Toast.makeText(context, R.string.ruble_payment_error, Toast.LENGTH_LONG).show()
}
