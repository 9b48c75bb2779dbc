/*
 * Builds selectable eSIM plan cards inside a RadioGroup from a list of tariffs. There is one card
 * per plan family, "b" first and then "a", and each card offers 1-, 6- and 12-month options.
 * render empties the container and the caller's buttons and prices collections, then rebuilds
 * them. It puts back the earlier selection by tariff id and calls refreshSelection to restyle.
 * Every button's checked listener shares one local syncing flag, so a single choice holds across
 * all cards. refreshSelection repaints the cards and buttons and shows a term summary under the
 * card that holds the checked plan.
 */
package org.amnezia.awg.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import com.google.android.material.card.MaterialCardView
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.TariffDto
import kotlin.math.roundToInt

internal object EsimPlanCards {
    private val accent = Color.rgb(8, 217, 245)
    private val muted = Color.rgb(159, 184, 195)

    fun render(
        container: RadioGroup,
        tariffs: List<TariffDto>,
        buttons: ArrayList<RadioButton>,
        prices: MutableMap<String, Double>,
    ) {
        val context = container.context
        val density = context.resources.displayMetrics.density
        val locale = context.resources.configuration.locales[0]
        fun dp(value: Int) = (value * density).roundToInt()
        // Read before buttons is cleared so that a re-render keeps the user's choice; it is
        // matched again by tag when the selection is restored.
        val selectedId = buttons.firstOrNull { it.isChecked }?.tag as? String
        container.removeAllViews()
        buttons.clear()
        prices.clear()
        // Drops only tariffs whose active is false, so a null active counts as active; if two
        // tariffs share an id, the later one wins.
        val byId = tariffs.filter { it.active != false }.associateBy { it.id }
        val cards = mutableListOf<Pair<MaterialCardView, List<RadioButton>>>()
        val summaries = mutableListOf<Pair<TextView, List<RadioButton>>>()
        // Set while the other buttons are being unchecked, so their listeners neither cascade nor
        // call refreshSelection.
        var syncing = false

        val testingNotice = TextView(context).apply {
            text = context.getString(R.string.service_testing_notice)
            setTextColor(Color.rgb(255, 209, 102))
            textSize = 12f
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.MARQUEE
            marqueeRepeatLimit = -1
            isSelected = true
            setPadding(0, dp(4), 0, dp(14))
        }
        container.addView(testingNotice)

        listOf("b", "a").forEach { group ->
            val codes = listOf(1 to "esim-$group", 6 to "esim-$group-6m", 12 to "esim-$group-y")
            val plans = codes.mapNotNull { (months, id) -> byId[id]?.let { months to it } }.toMap()
            // A family with none of its three ids present gets no card at all.
            if (plans.isEmpty()) return@forEach
            val planFamilyTitle = context.getString(if (group == "b") R.string.tariff_esim_eu_20gb_title else R.string.tariff_esim_activation_title)
            val card = MaterialCardView(context).apply {
                radius = dp(20).toFloat()
                cardElevation = 0f
                layoutParams = RadioGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) }
            }
            val root = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(16), dp(14), dp(14))
            }
            card.addView(root)
            root.addView(TextView(context).apply {
                text = planFamilyTitle
                textSize = 17f
                setTypeface(null, Typeface.BOLD)
                setTextColor(Color.WHITE)
                layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { bottomMargin = dp(14) }
            })
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                isBaselineAligned = false
            }
            val groupButtons = mutableListOf<RadioButton>()
            // All three slots are always built; a missing tariff gives a disabled button with no
            // tag and "—" as its price.
            listOf(1, 6, 12).forEach { months ->
                val tariff = plans[months]
                val duration = context.getString(when (months) { 1 -> R.string.service_month_1; 6 -> R.string.service_month_6; else -> R.string.service_month_12 })
                val price = tariff?.let { String.format(locale, "%.2f %s", it.price, it.currency ?: "EUR") } ?: "—"
                val monthlyPrice = plans[1]?.price
                // Savings against buying the 1-month plan every month, floored at 0; for example,
                // monthly 10.00 and 6-month 48.00 give 100×(1−48/60)=20%, and it is 0 when the
                // 1-month plan is missing or priced at zero or less.
                val discount = if (tariff == null || monthlyPrice == null || monthlyPrice <= 0) 0 else (100 * (1 - tariff.price / (monthlyPrice * months))).roundToInt().coerceAtLeast(0)
                val discountPart = if (discount > 0) "\n−$discount%" else ""
                val fullText = "$duration\n$price$discountPart"
                val button = RadioButton(context).apply {
                    id = View.generateViewId()
                    this.tag = tariff?.id
                    isEnabled = tariff != null
                    buttonDrawable = null
                    buttonTintList = ColorStateList.valueOf(accent)
                    gravity = Gravity.CENTER
                    textSize = 13f
                    minHeight = dp(82)
                    setPadding(dp(3), dp(10), dp(3), dp(10))
                    val spannable = SpannableString(fullText)
                    // Span offsets follow the "duration\nprice\n−N%" layout: the price starts
                    // after the first newline at duration.length+1, and the discount starts after
                    // the second newline at duration.length+price.length+2.
                    spannable.setSpan(StyleSpan(Typeface.BOLD), 0, duration.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    spannable.setSpan(RelativeSizeSpan(1.05f), duration.length + 1, duration.length + 1 + price.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (discount > 0) {
                        spannable.setSpan(RelativeSizeSpan(0.85f), duration.length + price.length + 2, fullText.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    text = spannable
                    contentDescription = "$planFamilyTitle, $duration, $price" + if (discount > 0) ", −$discount%" else ""
                    layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f).apply {
                        // A start margin only on the 6- and 12-month buttons leaves gaps between
                        // the buttons but not before the first.
                        if (months != 1) marginStart = dp(6)
                    }
                }
                // Only existing tariffs get a price entry, so prices holds the same ids as the
                // enabled buttons.
                tariff?.let { prices[it.id] = it.price }
                groupButtons.add(button)
                buttons.add(button)
                row.addView(button)
                // The buttons sit in rows inside cards rather than directly in the group, so a
                // single choice is enforced here by unchecking every other button in every card;
                // only a change to checked triggers a restyle.
                button.setOnCheckedChangeListener { _, checked ->
                    if (!syncing && checked) {
                        syncing = true
                        buttons.filter { it !== button }.forEach { it.isChecked = false }
                        syncing = false
                        refreshSelection(cards, summaries, ::dp, context, byId)
                    }
                }
            }
            root.addView(row)
            val summary = TextView(context).apply {
                setTextColor(muted)
                textSize = 12f
                setPadding(0, dp(10), 0, 0)
            }
            root.addView(summary)
            cards.add(card to groupButtons)
            summaries.add(summary to groupButtons)
            // Picks the first enabled button in this card, which is the shortest term on offer.
            val selectShortestTerm = View.OnClickListener { groupButtons.firstOrNull { it.isEnabled }?.isChecked = true }
            // Tapping the card or its title selects the first enabled plan.
            listOf(card).forEach { it.setOnClickListener(selectShortestTerm) }
            // Child 0 of root is the family title added above.
            root.getChildAt(0).setOnClickListener(selectShortestTerm)
            container.addView(card)
        }
        // Restores the earlier tariff if it is still enabled, otherwise takes the first enabled
        // button overall; when no button is enabled, nothing is checked.
        val selected = buttons.firstOrNull { it.isEnabled && it.tag == selectedId } ?: buttons.firstOrNull { it.isEnabled }
        selected?.isChecked = true
        // Checking a button already restyles through its listener; this call also styles the cards
        // when nothing ended up checked.
        refreshSelection(cards, summaries, ::dp, context, byId)
    }

    /**
     * Recomputes every style from the current checked state, so it can be called again at any
     * time; a card counts as selected when any of its buttons is checked.
     */
    private fun refreshSelection(cards: List<Pair<MaterialCardView, List<RadioButton>>>, summaries: List<Pair<TextView, List<RadioButton>>>, dp: (Int) -> Int, context: android.content.Context, byId: Map<String, TariffDto>) {
        cards.forEach { (card, buttons) ->
            val selected = buttons.any { it.isChecked }
            card.strokeColor = if (selected) accent else Color.rgb(51, 89, 106)
            card.strokeWidth = dp(if (selected) 2 else 1)
            card.setCardBackgroundColor(if (selected) Color.rgb(12, 46, 58) else Color.rgb(15, 34, 44))
            buttons.forEach { button ->
                button.background = GradientDrawable().apply {
                    cornerRadius = dp(12).toFloat()
                    setColor(if (button.isChecked) Color.rgb(8, 79, 94) else Color.rgb(11, 29, 38))
                    setStroke(dp(1), if (button.isChecked) accent else Color.rgb(46, 70, 82))
                }
                // Disabled buttons get a dimmer text colour than enabled ones that are not
                // checked.
                button.setTextColor(if (button.isChecked) Color.WHITE else if (button.isEnabled) muted else Color.rgb(90, 113, 124))
            }
        }
        summaries.forEach { (summary, buttons) ->
            val id = buttons.firstOrNull { it.isChecked }?.tag as? String
            val plan = id?.let(byId::get)
            // Hidden for cards with no checked plan; the visible summary shows the plan's
            // duration_days.
            summary.visibility = if (plan == null) View.GONE else View.VISIBLE
            if (plan != null) summary.text = context.getString(R.string.service_term_summary, plan.duration_days)
        }
    }
}
