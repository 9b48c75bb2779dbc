package org.amnezia.awg.fragment

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import org.amnezia.awg.R
import org.amnezia.awg.databinding.TunnelListFragmentBinding
import org.amnezia.awg.util.SignalDisplayPolicy
import org.amnezia.awg.util.SignalStore

class TunnelListFragment : Fragment() {
    internal var binding: TunnelListFragmentBinding? = null
    private var isRedModeActive = false
    private var isGuestMode = true
    private var currentMode = Mode.FAST
    private var isFallbackEnabled = true

    enum class Mode { FAST, HARD }

    internal fun updateModeUI() {
        val isFast = currentMode == Mode.FAST

        // FAST always forces fallback on and persists the change, so after this point FAST implies
        // isFallbackEnabled and the server dropdown trigger stays hidden.
        if (isFast && !isFallbackEnabled) {
            isFallbackEnabled = true
            savePersistentData()
        }

        val density = resources.displayMetrics.density
        val heightDp = resources.displayMetrics.heightPixels / density
        val widthDp = resources.displayMetrics.widthPixels / density
        // All thresholds are in dp. For example, 2400 px tall at density 2.75 is about 873 dp,
        // which is under 900, so the screen counts as ultra-compact.
        val isUltraCompact = heightDp < 900f || widthDp < 380f
        val isLandscapeShort = widthDp > heightDp && heightDp < 600f

        // Бегущая строка с активным сигналом, если оповещения об угрозах включены
        val signalText = if (areThreatAlertsEnabled()) {
            SignalDisplayPolicy.marqueeText(SignalStore.active(requireContext()))
        } else {
            ""
        }
        // An empty string means no marquee. This happens when threat alerts are off or when the
        // policy returns no text.
        val signalVisible = signalText.isNotEmpty()

        // Дополнительный отступ 32dp, если присутствует сигнал
        var dynamicTopPadding = 0

        if (signalVisible) {
            binding?.tvMarqueeStatus?.visibility = View.VISIBLE
            binding?.tvMarqueeStatus?.text = signalText
            // A marquee TextView only scrolls while it is selected.
            binding?.tvMarqueeStatus?.isSelected = true
            dynamicTopPadding += 32
        } else {
            binding?.tvMarqueeStatus?.visibility = View.GONE
        }

        // Применяем рассчитанную дистанцию к верхней навигации
        val topNavParams = binding?.topNavigationBar?.layoutParams as? ViewGroup.MarginLayoutParams
        val baseTopPadding = if (widthDp >= 600f) 16 else 10
        // The margin is built in dp, then converted to pixels. For example, at 411 dp width with a
        // signal shown: (10 + 32) * 2.625 = 110 px.
        topNavParams?.topMargin = ((baseTopPadding + dynamicTopPadding) * density).toInt()
        // Assigning the params back requests a new layout. Mutating them alone does not.
        binding?.topNavigationBar?.layoutParams = topNavParams

        // Контейнер Статистики
        binding?.statsContainer?.apply {
            if (heightDp < 700f) setPadding((16 * density).toInt(), (4 * density).toInt(), (16 * density).toInt(), (4 * density).toInt())
            else setPadding((16 * density).toInt(), (12 * density).toInt(), (16 * density).toInt(), (12 * density).toInt())
        }

        // Контейнер Лейблов
        binding?.labelsGroupContainer?.apply {
            if (heightDp < 700f) setPadding((12 * density).toInt(), (4 * density).toInt(), (12 * density).toInt(), (4 * density).toInt())
            else setPadding((12 * density).toInt(), (8 * density).toInt(), (12 * density).toInt(), (8 * density).toInt())
        }

        // Логотип Сейфа (Snug Fit)
        val logoParams = binding?.cardProtectionIcon?.layoutParams as? ViewGroup.MarginLayoutParams
        if (logoParams != null) {
            logoParams.topMargin = ((if (isFast) 14 else 0) * density).toInt()
            binding?.cardProtectionIcon?.layoutParams = logoParams
        }

        // Гостевой дисклеймер - Smart visibility
        if (!isGuestMode) {
            binding?.tvPrivacyDisclaimer?.visibility = View.GONE
        } else if (heightDp < 700f) {
            // On short screens the disclaimer is shown only in FAST, at 8sp with a 4dp bottom
            // margin. In HARD it is hidden.
            if (isFast) {
                binding?.tvPrivacyDisclaimer?.visibility = View.VISIBLE
                binding?.tvPrivacyDisclaimer?.textSize = 8f
                val guestParams = binding?.tvPrivacyDisclaimer?.layoutParams as? ViewGroup.MarginLayoutParams
                guestParams?.bottomMargin = (4 * density).toInt()
                binding?.tvPrivacyDisclaimer?.layoutParams = guestParams
            } else {
                binding?.tvPrivacyDisclaimer?.visibility = View.GONE
            }
        } else {
            binding?.tvPrivacyDisclaimer?.visibility = View.VISIBLE
            binding?.tvPrivacyDisclaimer?.textSize = 9f
            val guestParams = binding?.tvPrivacyDisclaimer?.layoutParams as? ViewGroup.MarginLayoutParams
            guestParams?.bottomMargin = (12 * density).toInt()
            binding?.tvPrivacyDisclaimer?.layoutParams = guestParams
        }

        // Узел Трафика
        val trafficParams = binding?.llSpeedStats?.layoutParams as? ViewGroup.MarginLayoutParams
        if (heightDp < 700f) {
            trafficParams?.topMargin = (4 * density).toInt()
            binding?.downloadSpeed?.textSize = 18f
            binding?.uploadSpeed?.textSize = 18f
        } else {
            trafficParams?.topMargin = (12 * density).toInt()
            binding?.downloadSpeed?.textSize = 28f
            binding?.uploadSpeed?.textSize = 28f
        }
        binding?.llSpeedStats?.layoutParams = trafficParams

        // Перемещение рубильника в контейнер статистики
        if (isLandscapeShort) {
            val bc = binding?.breakerContainer
            val sc = binding?.statsContainer
            // The parent check means the move happens once, and later calls skip it.
            if (bc != null && sc != null && bc.parent != sc) {
                (bc.parent as? ViewGroup)?.removeView(bc)
                val btnSize = (96 * density).toInt()
                val bcParams = LinearLayout.LayoutParams(btnSize, btnSize).apply {
                    gravity = android.view.Gravity.CENTER_HORIZONTAL
                    topMargin = (12 * density).toInt()
                }
                sc.addView(bc, bcParams)
                val scrollParams = binding?.dashboardScroll?.layoutParams as? ConstraintLayout.LayoutParams
                if (scrollParams != null) {
                    // Once the breaker sits in the stats container, the scroll's bottom is
                    // anchored to the bottom nav card.
                    scrollParams.bottomToTop = R.id.bottom_nav_card
                    binding?.dashboardScroll?.layoutParams = scrollParams
                }
            }
        }

        // Дыхание пускового механизма (hostile compact)
        val breakerParams = binding?.breakerContainer?.layoutParams as? ConstraintLayout.LayoutParams
        // The ratio is cleared so that the explicit width and height below are not overridden by
        // it.
        breakerParams?.dimensionRatio = null

        if (isUltraCompact) {
            binding?.breakerImageOff?.visibility = View.GONE
            binding?.breakerImageOn?.visibility = View.GONE
            binding?.roundSwitchCard?.visibility = View.VISIBLE
            // The click handler exists only while the round switch is visible. The other branch
            // removes it.
            binding?.roundSwitchCard?.setOnClickListener {
                handleCentralPowerClick()
            }
            breakerParams?.width = (112 * density).toInt()
            breakerParams?.height = (112 * density).toInt()
            breakerParams?.topMargin = (2 * density).toInt()
        } else {
            binding?.breakerImageOff?.visibility = View.VISIBLE
            binding?.breakerImageOn?.visibility = View.VISIBLE
            binding?.roundSwitchCard?.visibility = View.GONE
            binding?.roundSwitchCard?.setOnClickListener(null)
            breakerParams?.width = ViewGroup.LayoutParams.MATCH_PARENT
            breakerParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            breakerParams?.topMargin = ((if (heightDp < 700f) 2 else 8) * density).toInt()
        }
        // Params are written back only when the container really has ConstraintLayout params.
        if (breakerParams != null) {
            binding?.breakerContainer?.layoutParams = breakerParams
        }

        updateModeButtons()
        updateLangButtonLabel()
        updateProtocolButtons()
        updateServerSelectionUI()
        syncDashboardVisibilities()

        // Скрываем щит в короткой альбомной ориентации
        if (isLandscapeShort) {
            // This comes after the sync calls above, so in short landscape the shield ends hidden
            // whatever they set.
            binding?.cardProtectionIcon?.visibility = View.GONE
        }

        binding?.serverButtonsRow?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.btnChangeServerLink?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.tvSelectedCountry?.visibility = View.GONE
        binding?.btnNothingWorks?.visibility = if (isFast) View.GONE else View.VISIBLE
        // The fallback container is hidden only in FAST without red mode. Red mode keeps it
        // visible so the exit button inside can show.
        binding?.fallbackContainer?.visibility =
            if (!isRedModeActive && isFast) View.GONE else View.VISIBLE
        binding?.tvFallbackLabel?.visibility = if (isRedModeActive) View.GONE else View.VISIBLE
        binding?.switchFallback?.visibility = if (isRedModeActive) View.GONE else View.VISIBLE
        binding?.btnExitRedAlert?.visibility = if (isRedModeActive) View.VISIBLE else View.GONE
        
        // Скрываем аккордеон серверов в режиме FAST или при авто-выборе
        binding?.serverDropdownTrigger?.visibility = if (isFast || isFallbackEnabled) View.GONE else View.VISIBLE
        binding?.serverAccordionContent?.visibility = View.GONE
        binding?.dropdownDivider?.visibility = View.GONE
        
        // В режиме FAST скрываем нижнюю навигацию и переключатель протокола
        binding?.bottomNavContainer?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.protocolSwitchCard?.visibility = if (isFast) View.GONE else View.VISIBLE
        binding?.btnRedMode?.visibility =
            if (isFast || !isRussianLocale()) View.GONE else View.VISIBLE
        // Inline-переключатели — только для русской локали в режиме FAST
        val showInlineChecks = isFast && isRussianLocale()
        binding?.switchRedModeInline?.visibility = if (showInlineChecks) View.VISIBLE else View.GONE
        binding?.switchWorldModeInline?.visibility = if (showInlineChecks) View.VISIBLE else View.GONE
        syncInlineRedModeSwitch()
        syncCensorshipAndCheckers()

        // Отступы ряда действий и нижней навигации в зависимости от режима
        val userActionsParams = binding?.userActionsRow?.layoutParams as? ViewGroup.MarginLayoutParams
        if (isFast) {
            userActionsParams?.topMargin = 0
            val p = (16 * density).toInt()
            binding?.bottomNavInnerLayout?.setPadding(p, p, p, p)
        } else {
            userActionsParams?.topMargin = (12 * density).toInt()
            val smallP = (8 * density).toInt()
            val bottomP = (16 * density).toInt()
            binding?.bottomNavInnerLayout?.setPadding(smallP, smallP, smallP, bottomP)
        }
        binding?.userActionsRow?.layoutParams = userActionsParams

        // СИНХРОНИЗИРУЕМ ГАЛОЧКУ АВТО-ВЫБОРА (Fallback Switch)
        binding?.switchFallback?.setOnCheckedChangeListener(null)
        binding?.switchFallback?.isChecked = isFallbackEnabled
        if (!isRedModeActive) {
            binding?.switchFallback?.setOnCheckedChangeListener { _, isChecked ->
                handleFallbackChanged(isChecked)
            }
        }

        updateDailyLimitStatus()
        
        // НАСТРАИВАЕМ ДОСТУПНОСТЬ КНОПКИ СПИСКА
        binding?.serverDropdownTrigger?.visibility = if (isFast || isFallbackEnabled) View.GONE else View.VISIBLE
        binding?.serverAccordionContent?.visibility = View.GONE
        binding?.dropdownDivider?.visibility = View.GONE
        binding?.dropdownChevron?.rotation = 270f

        // Compact typography starts below 840 dp height, a lower cut than the 900 dp ultra-compact
        // threshold.
        applyResponsiveTypographyAndControls(isUltraCompact, heightDp < 840f)
    }

}
