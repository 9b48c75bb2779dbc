/*
 * Opens the given URL, parsed as a Uri, in a Custom Tab built with default options.
 */
package org.amnezia.awg.util

import android.content.Context
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

object RublePaymentLauncher {
    fun open(context: Context, url: String) = CustomTabsIntent.Builder().build().launchUrl(context, Uri.parse(url))
}
