/*
 * Builds card-styled table rows for service listings and opens the support ticket dialog with a
 * prefilled description. The card row is built on its own from plain strings and callbacks, while
 * the support dialog is attached to the owning fragment's manager.
 */
package org.amnezia.awg.util

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.fragment.app.Fragment
import org.amnezia.awg.R
import org.amnezia.awg.fragment.SupportTicketDialogFragment

object ServiceCardViews {
    /**
     * Each card is a single vertical column of views: the title first, then one text line per
     * non-blank detail, then one button per action, in list order.
     */
    fun create(context: Context, title: String, details: List<String>, actions: List<Pair<String, () -> Unit>>): TableRow {
        val density = context.resources.displayMetrics.density
        // The bottom gap is given in dp and converted to pixels, so 14 becomes 28 pixels at
        // density 2.
        val row = TableRow(context).apply { setPadding(0, 0, 0, (14 * density).toInt()) }
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(R.drawable.bg_service_card)
            // A width of 0 with weight 1 lets the card take the full width of its row.
            layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        }
        card.addView(TextView(context).apply {
            text = title
            textSize = 17f
            setTextColor(Color.WHITE)
            setTypeface(null, Typeface.BOLD)
            // These padding values are raw pixels and are not scaled by density.
            setPadding(10, 10, 10, 14)
        })
        // Blank details are dropped, so an empty or all-blank list leaves just the title and the
        // buttons.
        details.filter(String::isNotBlank).forEach { detail -> card.addView(TextView(context).apply {
            text = detail
            textSize = 14f
            setTextColor(Color.parseColor("#C5D7DF"))
            // Detail text is selectable so that users can copy values from the card.
            setTextIsSelectable(true)
            setPadding(10, 6, 10, 6)
        }) }
        actions.forEach { (label, action) -> card.addView(Button(context).apply {
            text = label
            isAllCaps = false
            setTextColor(Color.parseColor("#00D0ED"))
            // Each button only runs its own callback, and the card keeps no state of its own.
            setOnClickListener { action() }
        }) }
        row.addView(card)
        return row
    }

    /**
     * The description reaches the dialog through the "description" argument.
     */
    fun support(owner: androidx.fragment.app.Fragment, description: String) {
        val fragment = SupportTicketDialogFragment().apply {
            arguments = Bundle().apply { putString("description", description) }
        }
        // A fragment nested in another one uses the parent's child manager, and a top-level
        // fragment uses its own parent manager.
        val manager = owner.parentFragment?.childFragmentManager ?: owner.parentFragmentManager
        fragment.show(manager, "service-support")
    }
}
