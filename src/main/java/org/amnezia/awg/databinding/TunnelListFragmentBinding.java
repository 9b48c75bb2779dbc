/*
 * Abstract data-binding base for the tunnel_list_fragment layout. It keeps a final reference to
 * each of the layout's views, set once in the constructor, plus two nullable variables: a
 * TunnelListFragment and an ObservableTunnel. setFragment and setTunnel are left to a subclass.
 * getFragment and getTunnel only read mFragment and mTunnel, which that subclass must assign.
 * inflate is the way in: it inflates the layout through ViewDataBinding.inflateInternal, using the
 * default binding component from DataBindingUtil.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import org.amnezia.awg.R;
import org.amnezia.awg.fragment.TunnelListFragment;
import org.amnezia.awg.model.ObservableTunnel;

/** Base of TunnelListFragmentBindingImpl: the views of tunnel_list_fragment and its two variables. */
public abstract class TunnelListFragmentBinding extends ViewDataBinding {
    @NonNull
    public final android.widget.LinearLayout authButtonsContainer;
    /**
     * Typed as a plain View, so only View methods are reachable without a cast.
     */
    @NonNull
    public final android.view.View backgroundView;
    /**
     * MaterialCardView fields expose the card API, such as setCardBackgroundColor, directly.
     */
    @NonNull
    public final com.google.android.material.card.MaterialCardView bottomNavCard;
    @NonNull
    public final android.widget.LinearLayout bottomNavContainer;
    @NonNull
    public final android.widget.LinearLayout bottomNavInnerLayout;
    @NonNull
    public final android.widget.FrameLayout breakerContainer;
    @NonNull
    public final android.widget.ImageView breakerImageOff;
    @NonNull
    public final android.widget.ImageView breakerImageOn;
    /**
     * The btn prefix does not fix the type. btnAppSettings is a MaterialCardView,
     * btnChangeServerLink a TextView, btnSupport an ImageView and btnLeft a plain Button, so check
     * the declared type before calling button-specific methods.
     */
    @NonNull
    public final com.google.android.material.card.MaterialCardView btnAppSettings;
    @NonNull
    public final android.widget.TextView btnChangeServerLink;
    /**
     * btnExitRedAlert, btnFastMode, btnHardMode, btnModePro and btnModeStandard are declared as
     * MaterialButton, so MaterialButton methods need no cast.
     */
    @NonNull
    public final com.google.android.material.button.MaterialButton btnExitRedAlert;
    @NonNull
    public final com.google.android.material.button.MaterialButton btnFastMode;
    @NonNull
    public final com.google.android.material.button.MaterialButton btnHardMode;
    @NonNull
    public final com.google.android.material.card.MaterialCardView btnLangSelector;
    /**
     * Declared as android.widget.Button, like btnRenew and btnRight, so only Button methods are
     * reachable through this field.
     */
    @NonNull
    public final android.widget.Button btnLeft;
    @NonNull
    public final com.google.android.material.card.MaterialCardView btnLeftAction;
    @NonNull
    public final com.google.android.material.button.MaterialButton btnModePro;
    @NonNull
    public final com.google.android.material.button.MaterialButton btnModeStandard;
    @NonNull
    public final android.widget.TextView btnNothingWorks;
    @NonNull
    public final com.google.android.material.card.MaterialCardView btnRedMode;
    @NonNull
    public final android.widget.Button btnRenew;
    @NonNull
    public final android.widget.Button btnRight;
    @NonNull
    public final com.google.android.material.card.MaterialCardView btnRightAction;
    @NonNull
    public final android.widget.ImageView btnSupport;
    @NonNull
    public final com.google.android.material.card.MaterialCardView cardProtectionIcon;
    @NonNull
    public final com.google.android.material.card.MaterialCardView cardProtectionIconStats;
    @NonNull
    public final android.view.View checkerHorizontalDivider;
    @NonNull
    public final android.widget.TextView checkerLabel;
    @NonNull
    public final android.widget.LinearLayout connectionCheckerLayout;
    /**
     * dashboardScroll and scrollCountries are NestedScrollView fields and can be scrolled
     * directly, for example with smoothScrollTo.
     */
    @NonNull
    public final androidx.core.widget.NestedScrollView dashboardScroll;
    /**
     * The three dotCensorship fields are plain Views and carry no state beyond View's own.
     */
    @NonNull
    public final android.view.View dotCensorshipBlue;
    @NonNull
    public final android.view.View dotCensorshipRed;
    @NonNull
    public final android.view.View dotCensorshipYellow;
    @NonNull
    public final android.widget.LinearLayout downloadLayout;
    @NonNull
    public final android.widget.TextView downloadSpeed;
    @NonNull
    public final android.widget.ImageView dropdownChevron;
    @NonNull
    public final android.view.View dropdownDivider;
    @NonNull
    public final android.widget.LinearLayout fallbackContainer;
    @NonNull
    public final android.widget.ImageView ivLeftActionIcon;
    @NonNull
    public final android.widget.ImageView ivProtectionStatus;
    @NonNull
    public final android.widget.ImageView ivProtectionStatusStats;
    @NonNull
    public final android.widget.ImageView ivRightActionIcon;
    @NonNull
    public final android.widget.LinearLayout labelsGroupContainer;
    @NonNull
    public final android.widget.LinearLayout llCensorshipSemaphore;
    @NonNull
    public final android.widget.LinearLayout llCountriesContainer;
    @NonNull
    public final android.widget.LinearLayout llSpeedStats;
    /**
     * Typed as the app's own HorizontalSwipeLayout, so its members are callable without a cast.
     */
    @NonNull
    public final org.amnezia.awg.widget.HorizontalSwipeLayout mainContainer;
    @NonNull
    public final com.google.android.material.card.MaterialCardView modeSwitchCard;
    @NonNull
    public final android.widget.LinearLayout navEsim;
    @NonNull
    public final android.widget.LinearLayout navRemoteBrowser;
    @NonNull
    public final android.widget.LinearLayout navXgps;
    @NonNull
    public final android.widget.LinearLayout noticeContainer;
    @NonNull
    public final com.google.android.material.card.MaterialCardView protocolSwitchCard;
    @NonNull
    public final com.google.android.material.card.MaterialCardView roundSwitchCard;
    @NonNull
    public final android.widget.ImageView roundSwitchIcon;
    @NonNull
    public final androidx.core.widget.NestedScrollView scrollCountries;
    @NonNull
    public final android.widget.FrameLayout serverAccordionContent;
    @NonNull
    public final android.widget.LinearLayout serverButtonsRow;
    @NonNull
    public final android.widget.LinearLayout serverDropdownTrigger;
    @NonNull
    public final android.view.View speedHorizontalDivider;
    @NonNull
    public final android.widget.LinearLayout statsContainer;
    /**
     * The statusDot and statusText fields come in four pairs that share a suffix: Instagram,
     * Telegram, X and Youtube.
     */
    @NonNull
    public final android.view.View statusDotInstagram;
    @NonNull
    public final android.view.View statusDotTelegram;
    @NonNull
    public final android.view.View statusDotX;
    @NonNull
    public final android.view.View statusDotYoutube;
    @NonNull
    public final android.widget.TextView statusTextInstagram;
    @NonNull
    public final android.widget.TextView statusTextTelegram;
    @NonNull
    public final android.widget.TextView statusTextX;
    @NonNull
    public final android.widget.TextView statusTextYoutube;
    /**
     * The three MaterialSwitch fields are CompoundButtons, so isChecked, setChecked and
     * setOnCheckedChangeListener are available on them.
     */
    @NonNull
    public final com.google.android.material.materialswitch.MaterialSwitch switchFallback;
    @NonNull
    public final com.google.android.material.materialswitch.MaterialSwitch switchRedModeInline;
    @NonNull
    public final com.google.android.material.materialswitch.MaterialSwitch switchWorldModeInline;
    @NonNull
    public final android.widget.LinearLayout toggleGroupMode;
    @NonNull
    public final android.widget.LinearLayout toggleGroupProtocol;
    /**
     * Declared as ConstraintLayout, so constraint-specific layout calls work on it without a cast.
     */
    @NonNull
    public final androidx.constraintlayout.widget.ConstraintLayout topNavigationBar;
    /**
     * Typed as the app's own ToggleSwitch, so its members are callable without a cast.
     */
    @NonNull
    public final org.amnezia.awg.widget.ToggleSwitch tunnelSwitch;
    @NonNull
    public final android.widget.TextView tvBetaNotice;
    @NonNull
    public final android.widget.TextView tvCensorshipLabel;
    @NonNull
    public final android.widget.TextView tvCurrentMode;
    @NonNull
    public final android.widget.TextView tvDailyLimitRemaining;
    @NonNull
    public final android.widget.TextView tvFallbackLabel;
    @NonNull
    public final android.widget.TextView tvLangCode;
    @NonNull
    public final android.widget.TextView tvLangFlag;
    @NonNull
    public final android.widget.TextView tvLeftActionBtn;
    @NonNull
    public final android.widget.TextView tvLeftActionSubtitle;
    @NonNull
    public final android.widget.TextView tvMarqueeStatus;
    @NonNull
    public final android.widget.TextView tvNetworkNotice;
    @NonNull
    public final android.widget.TextView tvNickname;
    @NonNull
    public final android.widget.TextView tvNotification;
    @NonNull
    public final android.widget.TextView tvPrivacyDisclaimer;
    @NonNull
    public final android.widget.TextView tvRedLabel;
    @NonNull
    public final android.widget.TextView tvRightActionBtn;
    @NonNull
    public final android.widget.TextView tvRightActionSubtitle;
    @NonNull
    public final android.widget.TextView tvSelectedCountry;
    @NonNull
    public final android.widget.TextView tvServerDropdownCountry;
    @NonNull
    public final android.widget.TextView tvServerFlag;
    @NonNull
    public final android.widget.TextView tvUploadLabel;
    @NonNull
    public final android.widget.LinearLayout uploadLayout;
    @NonNull
    public final android.widget.TextView uploadSpeed;
    @NonNull
    public final android.widget.LinearLayout userActionsRow;
    @NonNull
    public final com.google.android.material.card.MaterialCardView userInfoCard;

    /**
     * Protected so the subclass can store the fragment. It stays null until that happens, and
     * getFragment returns whatever is here.
     */
    @Nullable
    protected TunnelListFragment mFragment;

    /**
     * Holds the tunnel for the same subclass. It is null until set and is read back unchanged by
     * getTunnel.
     */
    @Nullable
    protected ObservableTunnel mTunnel;

    /**
     * Arguments are positional, in the same order as the fields. Swapping two of the same type,
     * such as two TextViews, still compiles but binds the wrong view.
     */
    protected TunnelListFragmentBinding(Object _bindingComponent, View _root, int _localFieldCount
            , android.widget.LinearLayout authButtonsContainer
            , android.view.View backgroundView
            , com.google.android.material.card.MaterialCardView bottomNavCard
            , android.widget.LinearLayout bottomNavContainer
            , android.widget.LinearLayout bottomNavInnerLayout
            , android.widget.FrameLayout breakerContainer
            , android.widget.ImageView breakerImageOff
            , android.widget.ImageView breakerImageOn
            , com.google.android.material.card.MaterialCardView btnAppSettings
            , android.widget.TextView btnChangeServerLink
            , com.google.android.material.button.MaterialButton btnExitRedAlert
            , com.google.android.material.button.MaterialButton btnFastMode
            , com.google.android.material.button.MaterialButton btnHardMode
            , com.google.android.material.card.MaterialCardView btnLangSelector
            , android.widget.Button btnLeft
            , com.google.android.material.card.MaterialCardView btnLeftAction
            , com.google.android.material.button.MaterialButton btnModePro
            , com.google.android.material.button.MaterialButton btnModeStandard
            , android.widget.TextView btnNothingWorks
            , com.google.android.material.card.MaterialCardView btnRedMode
            , android.widget.Button btnRenew
            , android.widget.Button btnRight
            , com.google.android.material.card.MaterialCardView btnRightAction
            , android.widget.ImageView btnSupport
            , com.google.android.material.card.MaterialCardView cardProtectionIcon
            , com.google.android.material.card.MaterialCardView cardProtectionIconStats
            , android.view.View checkerHorizontalDivider
            , android.widget.TextView checkerLabel
            , android.widget.LinearLayout connectionCheckerLayout
            , androidx.core.widget.NestedScrollView dashboardScroll
            , android.view.View dotCensorshipBlue
            , android.view.View dotCensorshipRed
            , android.view.View dotCensorshipYellow
            , android.widget.LinearLayout downloadLayout
            , android.widget.TextView downloadSpeed
            , android.widget.ImageView dropdownChevron
            , android.view.View dropdownDivider
            , android.widget.LinearLayout fallbackContainer
            , android.widget.ImageView ivLeftActionIcon
            , android.widget.ImageView ivProtectionStatus
            , android.widget.ImageView ivProtectionStatusStats
            , android.widget.ImageView ivRightActionIcon
            , android.widget.LinearLayout labelsGroupContainer
            , android.widget.LinearLayout llCensorshipSemaphore
            , android.widget.LinearLayout llCountriesContainer
            , android.widget.LinearLayout llSpeedStats
            , org.amnezia.awg.widget.HorizontalSwipeLayout mainContainer
            , com.google.android.material.card.MaterialCardView modeSwitchCard
            , android.widget.LinearLayout navEsim
            , android.widget.LinearLayout navRemoteBrowser
            , android.widget.LinearLayout navXgps
            , android.widget.LinearLayout noticeContainer
            , com.google.android.material.card.MaterialCardView protocolSwitchCard
            , com.google.android.material.card.MaterialCardView roundSwitchCard
            , android.widget.ImageView roundSwitchIcon
            , androidx.core.widget.NestedScrollView scrollCountries
            , android.widget.FrameLayout serverAccordionContent
            , android.widget.LinearLayout serverButtonsRow
            , android.widget.LinearLayout serverDropdownTrigger
            , android.view.View speedHorizontalDivider
            , android.widget.LinearLayout statsContainer
            , android.view.View statusDotInstagram
            , android.view.View statusDotTelegram
            , android.view.View statusDotX
            , android.view.View statusDotYoutube
            , android.widget.TextView statusTextInstagram
            , android.widget.TextView statusTextTelegram
            , android.widget.TextView statusTextX
            , android.widget.TextView statusTextYoutube
            , com.google.android.material.materialswitch.MaterialSwitch switchFallback
            , com.google.android.material.materialswitch.MaterialSwitch switchRedModeInline
            , com.google.android.material.materialswitch.MaterialSwitch switchWorldModeInline
            , android.widget.LinearLayout toggleGroupMode
            , android.widget.LinearLayout toggleGroupProtocol
            , androidx.constraintlayout.widget.ConstraintLayout topNavigationBar
            , org.amnezia.awg.widget.ToggleSwitch tunnelSwitch
            , android.widget.TextView tvBetaNotice
            , android.widget.TextView tvCensorshipLabel
            , android.widget.TextView tvCurrentMode
            , android.widget.TextView tvDailyLimitRemaining
            , android.widget.TextView tvFallbackLabel
            , android.widget.TextView tvLangCode
            , android.widget.TextView tvLangFlag
            , android.widget.TextView tvLeftActionBtn
            , android.widget.TextView tvLeftActionSubtitle
            , android.widget.TextView tvMarqueeStatus
            , android.widget.TextView tvNetworkNotice
            , android.widget.TextView tvNickname
            , android.widget.TextView tvNotification
            , android.widget.TextView tvPrivacyDisclaimer
            , android.widget.TextView tvRedLabel
            , android.widget.TextView tvRightActionBtn
            , android.widget.TextView tvRightActionSubtitle
            , android.widget.TextView tvSelectedCountry
            , android.widget.TextView tvServerDropdownCountry
            , android.widget.TextView tvServerFlag
            , android.widget.TextView tvUploadLabel
            , android.widget.LinearLayout uploadLayout
            , android.widget.TextView uploadSpeed
            , android.widget.LinearLayout userActionsRow
            , com.google.android.material.card.MaterialCardView userInfoCard
    ) {
        // Java requires the super call first. It passes the binding component, the root view and
        // the local field count through unchanged.
        super(_bindingComponent, _root, _localFieldCount);
        this.authButtonsContainer = authButtonsContainer;
        this.backgroundView = backgroundView;
        this.bottomNavCard = bottomNavCard;
        this.bottomNavContainer = bottomNavContainer;
        this.bottomNavInnerLayout = bottomNavInnerLayout;
        this.breakerContainer = breakerContainer;
        this.breakerImageOff = breakerImageOff;
        this.breakerImageOn = breakerImageOn;
        this.btnAppSettings = btnAppSettings;
        this.btnChangeServerLink = btnChangeServerLink;
        this.btnExitRedAlert = btnExitRedAlert;
        this.btnFastMode = btnFastMode;
        this.btnHardMode = btnHardMode;
        this.btnLangSelector = btnLangSelector;
        this.btnLeft = btnLeft;
        this.btnLeftAction = btnLeftAction;
        this.btnModePro = btnModePro;
        this.btnModeStandard = btnModeStandard;
        this.btnNothingWorks = btnNothingWorks;
        this.btnRedMode = btnRedMode;
        this.btnRenew = btnRenew;
        this.btnRight = btnRight;
        this.btnRightAction = btnRightAction;
        this.btnSupport = btnSupport;
        this.cardProtectionIcon = cardProtectionIcon;
        this.cardProtectionIconStats = cardProtectionIconStats;
        this.checkerHorizontalDivider = checkerHorizontalDivider;
        this.checkerLabel = checkerLabel;
        this.connectionCheckerLayout = connectionCheckerLayout;
        this.dashboardScroll = dashboardScroll;
        this.dotCensorshipBlue = dotCensorshipBlue;
        this.dotCensorshipRed = dotCensorshipRed;
        this.dotCensorshipYellow = dotCensorshipYellow;
        this.downloadLayout = downloadLayout;
        this.downloadSpeed = downloadSpeed;
        this.dropdownChevron = dropdownChevron;
        this.dropdownDivider = dropdownDivider;
        this.fallbackContainer = fallbackContainer;
        this.ivLeftActionIcon = ivLeftActionIcon;
        this.ivProtectionStatus = ivProtectionStatus;
        this.ivProtectionStatusStats = ivProtectionStatusStats;
        this.ivRightActionIcon = ivRightActionIcon;
        this.labelsGroupContainer = labelsGroupContainer;
        this.llCensorshipSemaphore = llCensorshipSemaphore;
        this.llCountriesContainer = llCountriesContainer;
        this.llSpeedStats = llSpeedStats;
        this.mainContainer = mainContainer;
        this.modeSwitchCard = modeSwitchCard;
        this.navEsim = navEsim;
        this.navRemoteBrowser = navRemoteBrowser;
        this.navXgps = navXgps;
        this.noticeContainer = noticeContainer;
        this.protocolSwitchCard = protocolSwitchCard;
        this.roundSwitchCard = roundSwitchCard;
        this.roundSwitchIcon = roundSwitchIcon;
        this.scrollCountries = scrollCountries;
        this.serverAccordionContent = serverAccordionContent;
        this.serverButtonsRow = serverButtonsRow;
        this.serverDropdownTrigger = serverDropdownTrigger;
        this.speedHorizontalDivider = speedHorizontalDivider;
        this.statsContainer = statsContainer;
        this.statusDotInstagram = statusDotInstagram;
        this.statusDotTelegram = statusDotTelegram;
        this.statusDotX = statusDotX;
        this.statusDotYoutube = statusDotYoutube;
        this.statusTextInstagram = statusTextInstagram;
        this.statusTextTelegram = statusTextTelegram;
        this.statusTextX = statusTextX;
        this.statusTextYoutube = statusTextYoutube;
        this.switchFallback = switchFallback;
        this.switchRedModeInline = switchRedModeInline;
        this.switchWorldModeInline = switchWorldModeInline;
        this.toggleGroupMode = toggleGroupMode;
        this.toggleGroupProtocol = toggleGroupProtocol;
        this.topNavigationBar = topNavigationBar;
        this.tunnelSwitch = tunnelSwitch;
        this.tvBetaNotice = tvBetaNotice;
        this.tvCensorshipLabel = tvCensorshipLabel;
        this.tvCurrentMode = tvCurrentMode;
        this.tvDailyLimitRemaining = tvDailyLimitRemaining;
        this.tvFallbackLabel = tvFallbackLabel;
        this.tvLangCode = tvLangCode;
        this.tvLangFlag = tvLangFlag;
        this.tvLeftActionBtn = tvLeftActionBtn;
        this.tvLeftActionSubtitle = tvLeftActionSubtitle;
        this.tvMarqueeStatus = tvMarqueeStatus;
        this.tvNetworkNotice = tvNetworkNotice;
        this.tvNickname = tvNickname;
        this.tvNotification = tvNotification;
        this.tvPrivacyDisclaimer = tvPrivacyDisclaimer;
        this.tvRedLabel = tvRedLabel;
        this.tvRightActionBtn = tvRightActionBtn;
        this.tvRightActionSubtitle = tvRightActionSubtitle;
        this.tvSelectedCountry = tvSelectedCountry;
        this.tvServerDropdownCountry = tvServerDropdownCountry;
        this.tvServerFlag = tvServerFlag;
        this.tvUploadLabel = tvUploadLabel;
        this.uploadLayout = uploadLayout;
        this.uploadSpeed = uploadSpeed;
        this.userActionsRow = userActionsRow;
        this.userInfoCard = userInfoCard;
    }

    /**
     * Accepts null; how the fragment reaches the views is up to the implementing subclass.
     */
    public abstract void setFragment(@Nullable TunnelListFragment fragment);

    /**
     * Reads only mFragment, so it returns null until the subclass stores a fragment there.
     */
    @Nullable
    public TunnelListFragment getFragment() {
        return mFragment;
    }

    /**
     * Accepts null, like setFragment, and is implemented by the same subclass.
     */
    public abstract void setTunnel(@Nullable ObservableTunnel tunnel);

    /**
     * Reads only mTunnel and returns null until a tunnel has been stored.
     */
    @Nullable
    public ObservableTunnel getTunnel() {
        return mTunnel;
    }

    /**
     * root may be null. When attachToRoot is true, the inflated views are added to root, following
     * LayoutInflater.
     */
    @NonNull
    public static TunnelListFragmentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // The result is typed as this base class, so callers use the fields and setters declared
        // here.
        return ViewDataBinding.inflateInternal(inflater, R.layout.tunnel_list_fragment, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
}
