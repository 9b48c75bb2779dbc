/*
 * Builds selectable service plan cards inside a RadioGroup, one card per plan letter "a" and "b",
 * each with a row of 1, 6 and 12 month term buttons. The caller's buttons and prices are cleared
 * and refilled on every call: prices maps each tariff id to its price, and buttons collects one
 * top-level radio per card. Choosing a term writes the chosen tariff id into that card's radio tag
 * and rewrites its label and saving line. Checking a card radio unchecks the others, and the first
 * card is checked at the end.
 */
package org.amnezia.awg.util

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import java.util.Locale
import kotlin.math.roundToInt
import org.amnezia.awg.R
import org.amnezia.awg.backend.api.TariffDto

object ServicePlanCards {
    fun render(
        container: RadioGroup,
        tariffs: List<TariffDto>,
        kind: String,
        buttons: ArrayList<RadioButton>,
        prices: MutableMap<String, Double>
    ) {
        // The "esim" kind is drawn by EsimPlanCards with the same container and collections, and
        // none of the steps below run.
        if (kind == "esim") {
            EsimPlanCards.render(container, tariffs, buttons, prices)
            return
        }
        val context = container.context
        val density = context.resources.displayMetrics.density
        container.removeAllViews()
        buttons.clear()
        prices.clear()
        // Every tariff is priced here, including inactive ones and ids of other kinds, while the
        // cards below show only active matching tariffs.
        tariffs.forEach { prices[it.id] = it.price }

        val notice = TextView(context).apply {
            text = context.getString(R.string.service_testing_notice)
            setTextColor(Color.parseColor("#FFD166"))
            textSize = 13f
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.MARQUEE
            // -1 repeats the marquee without end, and it only scrolls while the view is selected,
            // which is why isSelected is set.
            marqueeRepeatLimit = -1
            isSelected = true
            setPadding(8, 8, 8, 20)
        }
        container.addView(notice)

        listOf("a", "b").forEach { letter ->
            val group = listOf("$kind-$letter", "$kind-$letter-6m", "$kind-$letter-y")
            // A tariff whose active is null counts as active. Ids map to months by suffix: "-6m"
            // to 6, "-y" to 12, and anything else to 1.
            val options = tariffs.filter { it.active != false && it.id in group }.associateBy {
                when {
                    it.id.endsWith("-6m") -> 6
                    it.id.endsWith("-y") -> 12
                    else -> 1
                }
            }
            // A letter with no active tariff produces no card and adds no radio to buttons.
            if (options.isEmpty()) return@forEach

            val card = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_service_card)
                layoutParams = RadioGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = (14 * density).toInt() }
            }
            val radio = RadioButton(context).apply {
                id = View.generateViewId()
                setTextColor(Color.WHITE)
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                buttonTintList = ColorStateList.valueOf(Color.parseColor("#00B4D8"))
            }
            // Card radios sit inside LinearLayouts, not directly in the RadioGroup, so the group
            // does not make them exclusive; the listener set after the card is added does that
            // instead.
            buttons.add(radio); card.addView(radio)

            val selector = RadioGroup(context).apply { orientation = RadioGroup.HORIZONTAL }
            val saving = TextView(context).apply {
                setTextColor(Color.parseColor("#B8CDD7"))
                textSize = 13f
                setPadding(12, 12, 12, 12)
            }
            // Monthly price used for the saving figure; it is null when there is no monthly
            // option, which makes every saving 0.
            val baseline = options[1]?.price
            listOf(1, 6, 12).forEach { months ->
                val button = RadioButton(context).apply {
                    id = View.generateViewId()
                    text = context.getString(when (months) {
                        1 -> R.string.service_month_1
                        6 -> R.string.service_month_6
                        else -> R.string.service_month_12
                    })
                    setTextColor(Color.WHITE); textSize = 12f
                    // Terms missing from options stay visible but disabled, so getValue in the
                    // listener only runs for keys that exist.
                    isEnabled = options.containsKey(months)
                    layoutParams = RadioGroup.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
                    setOnCheckedChangeListener { _, checked ->
                        if (!checked) return@setOnCheckedChangeListener
                        val option = options.getValue(months)
                        radio.tag = option.id
                        val base = options[1] ?: option
                        radio.text = "${XTeleportTariffUi.title(context, base, Locale.getDefault().language).substringBefore(" \u00b7 ")}\n${
                            "%.2f".format(Locale.getDefault(), option.price)
                        } ${option.currency ?: "EUR"}"
                        // Saving is measured against paying monthly for the same number of months,
                        // floored at 0. Example: monthly 5.00 and 6-month 27.00 give (1 −
                        // 27/30)·100 = 10, shown as " · −10%".
                        val percent = if (baseline != null && baseline > 0) {
                            ((1 - option.price / (baseline * months)) * 100).roundToInt().coerceAtLeast(0)
                        } else 0
                        saving.text = context.getString(R.string.service_term_summary, option.duration_days) +
                            if (percent > 0) " \u00b7 \u2212$percent%" else ""
                    }
                }
                selector.addView(button)
                // Preselects the shortest available term; the listener is already attached, so
                // this fills the card's tag, label and saving text.
                if (months == options.keys.minOrNull()) button.isChecked = true
            }
            card.addView(selector); card.addView(saving); container.addView(card)
            radio.setOnCheckedChangeListener { _, checked ->
                if (checked) buttons.filter { it !== radio }.forEach { it.isChecked = false }
            }
        }
        // Checks the first card so one plan is selected whenever any card exists; with no cards
        // nothing is checked.
        buttons.firstOrNull()?.isChecked = true
    }
}
