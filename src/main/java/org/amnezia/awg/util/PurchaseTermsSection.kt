/*
 * Builds a vertical purchase-terms block: an optional message, an acknowledgement checkbox that
 * starts checked, and a hidden terms text whose web URLs are made clickable. The private
 * constructor makes create the only way to build one. create returns the wrapper, and the caller
 * adds its view to a layout. isAccepted reads the checkbox state, and onAcceptanceChanged attaches
 * the caller's listener, which also ties the details' visibility to that state.
 */
package org.amnezia.awg.util

import android.content.Context
import android.graphics.Color
import android.text.method.LinkMovementMethod
import android.text.util.Linkify
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import org.amnezia.awg.R

internal class PurchaseTermsSection private constructor(
    val view: View,
    private val checkBox: CheckBox,
    private val details: TextView,
) {
    /**
     * Reads the checkbox live, so it stays true until the user unchecks it.
     */
    val isAccepted: Boolean get() = checkBox.isChecked

    /**
     * Replaces any earlier checked-change listener; the default check is set before this is
     * attached, so it is never reported.
     */
    fun onAcceptanceChanged(listener: (Boolean) -> Unit) {
        checkBox.setOnCheckedChangeListener { _, checked ->
            details.visibility = if (checked) View.VISIBLE else View.GONE
            listener(checked)
        }
    }

    companion object {
        fun create(context: Context, message: CharSequence? = null): PurchaseTermsSection {
            val density = context.resources.displayMetrics.density
            // Truncates rather than rounds, unlike the dp helper in the plan cards.
            fun dp(value: Int) = (value * density).toInt()
            val container = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(0, dp(10), 0, 0)
            }
            // A null or blank message adds no text view.
            if (!message.isNullOrBlank()) {
                container.addView(TextView(context).apply {
                    text = message
                    setTextColor(Color.parseColor("#D8DEE6"))
                    textSize = 14f
                    setPadding(0, 0, 0, dp(8))
                })
            }
            // Checked by default; the terms details are shown below on demand.
            val checkBox = CheckBox(context).apply {
                text = context.getString(R.string.billing_purchase_terms_acknowledged)
                setTextColor(Color.parseColor("#B7C0CC"))
                textSize = 11f
                isChecked = true
                setPadding(0, 0, 0, 0)
            }
            container.addView(checkBox)
            val details = TextView(context).apply {
                text = context.getString(R.string.billing_purchase_terms_details)
                setTextColor(Color.parseColor("#98A5B3"))
                setLinkTextColor(Color.parseColor("#00D9F5"))
                textSize = 10f
                setLineSpacing(dp(1).toFloat(), 1f)
                setPadding(dp(34), dp(4), dp(4), dp(6))
                visibility = View.GONE
                autoLinkMask = Linkify.WEB_URLS
                linksClickable = true
                // Turns URLs in the details text into link spans; the movement method makes taps
                // on them open the links.
                Linkify.addLinks(this, Linkify.WEB_URLS)
                movementMethod = LinkMovementMethod.getInstance()
            }
            container.addView(details)
            // Tapping the checkbox also shows or hides the terms details.
            checkBox.setOnClickListener {
                details.visibility = if (details.visibility == View.VISIBLE) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
            }
            return PurchaseTermsSection(container, checkBox, details)
        }
    }
}
