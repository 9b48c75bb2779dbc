/*
 * Maps the tunnel list layout's view tree into a typed binding and tracks whether a rebind is
 * pending. A static table gives each view id a slot index, mapBindings fills a 102-slot array from
 * the root, and the private constructor passes those slots, in a fixed order, to the superclass
 * constructor. A long of dirty flags, guarded by this object's monitor, records pending work:
 * invalidateAll and tunnel changes set bits, hasPendingBindings reads them, and executeBindings
 * clears them without writing to any view. The fragment and tunnel variables are only stored,
 * either through setVariable or through their setters.
 */
package org.amnezia.awg.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import org.amnezia.awg.R;

/**
 * Binding implementation with the complete View mapping for the tunnel list layout.
 */
public class TunnelListFragmentBindingImpl extends TunnelListFragmentBinding {

    /**
     * Null means the layout has no included sub-layouts, so mapBindings resolves every slot from
     * sViewsWithIds alone.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the bindings array. Slot 0 is not listed because it holds
     * the root FrameLayout. The listed slots run without gaps from 1 to 101, which is why the
     * constructor asks mapBindings for 102 slots.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds = new SparseIntArray();
    static {
        // Slot numbers here must match the indices the private constructor reads. For example,
        // background_view goes in slot 1 and is passed as bindings[1], so renumbering an entry
        // without editing the constructor hands the wrong view to the superclass.
        sViewsWithIds.put(R.id.background_view, 1);
        sViewsWithIds.put(R.id.main_container, 2);
        
        // tv_marquee_status takes slot 3, directly after the main container. The constructor reads
        // it back as bindings[3] and casts it to TextView.
        sViewsWithIds.put(R.id.tv_marquee_status, 3);
        
        // Barra Superior
        sViewsWithIds.put(R.id.top_navigation_bar, 4);
        
        // Selector de Modo (STANDARD | PRO)
        sViewsWithIds.put(R.id.mode_switch_card, 5);
        // Slot 6 is cast to LinearLayout in the constructor, so the view with this id must be a
        // LinearLayout or one of its subclasses. Otherwise construction fails with a
        // ClassCastException.
        sViewsWithIds.put(R.id.toggleGroupMode, 6);
        sViewsWithIds.put(R.id.btn_mode_standard, 7);
        sViewsWithIds.put(R.id.btn_mode_pro, 8);

        // Selector de Protocolo
        sViewsWithIds.put(R.id.protocol_switch_card, 9);
        sViewsWithIds.put(R.id.toggleGroupProtocol, 10);
        sViewsWithIds.put(R.id.btn_fast_mode, 11);
        sViewsWithIds.put(R.id.btn_hard_mode, 12);
        sViewsWithIds.put(R.id.btn_support, 13);

        // Selector de Idioma
        
        sViewsWithIds.put(R.id.btnLangSelector, 14);
        sViewsWithIds.put(R.id.tv_lang_flag, 15);
        sViewsWithIds.put(R.id.tv_lang_code, 16);

        // Control Modo Rojo
        
        sViewsWithIds.put(R.id.btn_red_mode, 17);
        sViewsWithIds.put(R.id.tv_red_label, 18);

        // Dashboard Scroll
        sViewsWithIds.put(R.id.dashboard_scroll, 19);
        
        // Tarjeta de Estadísticas
        sViewsWithIds.put(R.id.stats_container, 20);
        // Contenedor de Etiquetas + Modo
        
        sViewsWithIds.put(R.id.labels_group_container, 21);
        // Slots 22 and 23 reach the superclass out of numeric order, because the constructor's
        // argument list follows field order rather than slot order.
        sViewsWithIds.put(R.id.tv_privacy_disclaimer, 22);
        sViewsWithIds.put(R.id.card_protection_icon, 23);

        
        sViewsWithIds.put(R.id.iv_protection_status, 24);
        sViewsWithIds.put(R.id.tv_current_mode, 25);
        sViewsWithIds.put(R.id.switch_world_mode_inline, 26);

        
        
        sViewsWithIds.put(R.id.switch_red_mode_inline, 27);
        sViewsWithIds.put(R.id.tv_daily_limit_remaining, 28);
        
        
        sViewsWithIds.put(R.id.ll_censorship_semaphore, 29);
        sViewsWithIds.put(R.id.tv_censorship_label, 30);
        sViewsWithIds.put(R.id.dot_censorship_blue, 31);
        sViewsWithIds.put(R.id.dot_censorship_yellow, 32);
        sViewsWithIds.put(R.id.dot_censorship_red, 33);

        
        // MODULO 1: Velocidad de Red
        sViewsWithIds.put(R.id.ll_speed_stats, 34);
        sViewsWithIds.put(R.id.download_layout, 35);
        sViewsWithIds.put(R.id.download_speed, 36);
        // Icono de Protección
        
        sViewsWithIds.put(R.id.card_protection_icon_stats, 37);
        sViewsWithIds.put(R.id.iv_protection_status_stats, 38);
        
        
        sViewsWithIds.put(R.id.upload_layout, 39);
        sViewsWithIds.put(R.id.tv_upload_label, 40);
        sViewsWithIds.put(R.id.upload_speed, 41);

        // Slot 42 is a plain View divider. It is passed as android.view.View, so any view type
        // satisfies that cast.
        sViewsWithIds.put(R.id.speed_horizontal_divider, 42);

        // BOTONES DE SERVIDOR
        sViewsWithIds.put(R.id.server_buttons_row, 43);
        sViewsWithIds.put(R.id.btn_change_server_link, 44);
        sViewsWithIds.put(R.id.tv_selected_country, 45);
        sViewsWithIds.put(R.id.btn_nothing_works, 46);

        // MODULO 2: Connection Checker (X / YouTube / Instagram / Telegram)
        sViewsWithIds.put(R.id.checker_horizontal_divider, 47);
        sViewsWithIds.put(R.id.connection_checker_layout, 48);
        sViewsWithIds.put(R.id.checker_label, 49);
        
        // X
        sViewsWithIds.put(R.id.status_dot_x, 50);
        sViewsWithIds.put(R.id.status_text_x, 51);
        
        // YouTube
        sViewsWithIds.put(R.id.status_dot_youtube, 52);
        sViewsWithIds.put(R.id.status_text_youtube, 53);
        
        // Instagram
        
        sViewsWithIds.put(R.id.status_dot_instagram, 54);
        sViewsWithIds.put(R.id.status_text_instagram, 55);
        
        // Telegram
        
        sViewsWithIds.put(R.id.status_dot_telegram, 56);
        sViewsWithIds.put(R.id.status_text_telegram, 57);

        // Control de Fallback
        sViewsWithIds.put(R.id.fallback_container, 58);
        sViewsWithIds.put(R.id.tv_fallback_label, 59);
        sViewsWithIds.put(R.id.switch_fallback, 60);
        sViewsWithIds.put(R.id.btn_exit_red_alert, 61);
        
        // Server Selection Accordion
        sViewsWithIds.put(R.id.server_dropdown_trigger, 62);
        sViewsWithIds.put(R.id.tv_server_flag, 63);
        sViewsWithIds.put(R.id.tv_server_dropdown_country, 64);
        sViewsWithIds.put(R.id.dropdown_chevron, 65);
        
        // Slots 66 and 67 hold the divider and the accordion content. The constructor casts the
        // content slot to FrameLayout.
        sViewsWithIds.put(R.id.dropdown_divider, 66);
        sViewsWithIds.put(R.id.server_accordion_content, 67);

        // SCROLL DE PAÍSES
        sViewsWithIds.put(R.id.scroll_countries, 68);
        
        // SELECCION DE PAISES

        sViewsWithIds.put(R.id.ll_countries_container, 69);
        
        // AVISO DE RED (BANNERS)
        
        sViewsWithIds.put(R.id.notice_container, 70);
        sViewsWithIds.put(R.id.tv_network_notice, 71);

        // Slot 75 is cast to org.amnezia.awg.widget.ToggleSwitch, so the layout must declare that
        // custom class under tunnel_switch.
        sViewsWithIds.put(R.id.breaker_container, 72);
        sViewsWithIds.put(R.id.breaker_image_off, 73);
        sViewsWithIds.put(R.id.breaker_image_on, 74);
        sViewsWithIds.put(R.id.tunnel_switch, 75);

        // Control de Activación Redondo
        sViewsWithIds.put(R.id.round_switch_card, 76);
        sViewsWithIds.put(R.id.round_switch_icon, 77);

        // Auth Status Box
        
        sViewsWithIds.put(R.id.user_info_card, 78);
        sViewsWithIds.put(R.id.tv_beta_notice, 79);
        sViewsWithIds.put(R.id.tv_nickname, 80);
        sViewsWithIds.put(R.id.tv_notification, 81);
        sViewsWithIds.put(R.id.btn_renew, 82);
        
        // Auth Buttons and Bottom Navigation
        sViewsWithIds.put(R.id.auth_buttons_container, 83);
        sViewsWithIds.put(R.id.btn_left, 84);
        sViewsWithIds.put(R.id.btn_right, 85);
        sViewsWithIds.put(R.id.bottom_nav_card, 86);
        sViewsWithIds.put(R.id.bottom_nav_inner_layout, 87);
        
        // ACCESO RAPIDO

        sViewsWithIds.put(R.id.bottom_nav_container, 88);
        sViewsWithIds.put(R.id.nav_esim, 89);
        sViewsWithIds.put(R.id.nav_xgps, 90);
        sViewsWithIds.put(R.id.nav_remote_browser, 91);

        // Adding a new view means taking the next free slot, which is 102. The slot count passed
        // to mapBindings must then grow to stay one above the highest index.
        sViewsWithIds.put(R.id.user_actions_row, 92);
        sViewsWithIds.put(R.id.btn_left_action, 93);
        sViewsWithIds.put(R.id.iv_left_action_icon, 94);
        sViewsWithIds.put(R.id.tv_left_action_btn, 95);
        sViewsWithIds.put(R.id.tv_left_action_subtitle, 96);
        
        // App Settings Button
        sViewsWithIds.put(R.id.btn_app_settings, 97);
        
        sViewsWithIds.put(R.id.btn_right_action, 98);
        sViewsWithIds.put(R.id.iv_right_action_icon, 99);
        sViewsWithIds.put(R.id.tv_right_action_btn, 100);
        // Slot 101 is the highest index. With the count of 102 given to mapBindings, every index
        // from 0 through 101 has room in the array.
        sViewsWithIds.put(R.id.tv_right_action_subtitle, 101);
    }

    /**
     * Starts with every bit set, so any flag check before the constructor's invalidateAll already
     * reports pending work. Bit 0x1 is set when the tunnel changes, and bit 0x4 is set by
     * invalidateAll.
     */
    private long mDirtyFlags = -1L;
    /**
     * Holds slot 0, the root FrameLayout, which gets its own field here instead of being passed to
     * the superclass.
     */
    @NonNull
    private final FrameLayout rootFrame;

    /**
     * Public entry point. mapBindings walks the root view and places each view whose id appears in
     * sViewsWithIds into its slot of a 102-entry array.
     */
    public TunnelListFragmentBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 102, sIncludes, sViewsWithIds));
    }

    /**
     * The literal 1 is the count of observable local fields given to ViewDataBinding, matching the
     * single case 0 handled in onFieldChange. Each cast below must line up with the superclass
     * constructor's parameter order and types, because a swapped pair either binds the wrong view
     * to a field or throws during the cast.
     */
    private TunnelListFragmentBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 1
            , (android.widget.LinearLayout) bindings[83]
            , (android.view.View) bindings[1]
            , (com.google.android.material.card.MaterialCardView) bindings[86] // bottom_nav_card
            , (android.widget.LinearLayout) bindings[88] // bottom_nav_container
            , (android.widget.LinearLayout) bindings[87] // bottom_nav_inner_layout
            , (android.widget.FrameLayout) bindings[72] // breaker_container
            , (android.widget.ImageView) bindings[73] // breaker_image_off
            , (android.widget.ImageView) bindings[74] // breaker_image_on
            , (com.google.android.material.card.MaterialCardView) bindings[97] // btn_app_settings
            , (android.widget.TextView) bindings[44] // btn_change_server_link
            , (com.google.android.material.button.MaterialButton) bindings[61] // btn_exit_red_alert
            , (com.google.android.material.button.MaterialButton) bindings[11] // btn_fast_mode
            , (com.google.android.material.button.MaterialButton) bindings[12] // btn_hard_mode
            , (com.google.android.material.card.MaterialCardView) bindings[14] // btnLangSelector
            , (android.widget.Button) bindings[84] // btn_left
            , (com.google.android.material.card.MaterialCardView) bindings[93] // btn_left_action
            , (com.google.android.material.button.MaterialButton) bindings[8] // btn_mode_pro
            , (com.google.android.material.button.MaterialButton) bindings[7] // btn_mode_standard
            , (android.widget.TextView) bindings[46] // btn_nothing_works
            , (com.google.android.material.card.MaterialCardView) bindings[17] // btn_red_mode
            , (android.widget.Button) bindings[82] // btn_renew
            , (android.widget.Button) bindings[85] // btn_right
            , (com.google.android.material.card.MaterialCardView) bindings[98] // btn_right_action
            , (android.widget.ImageView) bindings[13] // btn_support
            , (com.google.android.material.card.MaterialCardView) bindings[23] // card_protection_icon
            , (com.google.android.material.card.MaterialCardView) bindings[37] // card_protection_icon_stats
            , (android.view.View) bindings[47] // checker_horizontal_divider
            , (android.widget.TextView) bindings[49] // checker_label
            , (android.widget.LinearLayout) bindings[48] // connection_checker_layout
            , (androidx.core.widget.NestedScrollView) bindings[19] // dashboard_scroll
            , (android.view.View) bindings[31] // dot_censorship_blue
            , (android.view.View) bindings[33] // dot_censorship_red
            , (android.view.View) bindings[32] // dot_censorship_yellow
            , (android.widget.LinearLayout) bindings[35] // download_layout
            , (android.widget.TextView) bindings[36] // download_speed
            , (android.widget.ImageView) bindings[65] // dropdown_chevron
            , (android.view.View) bindings[66] // dropdown_divider
            , (android.widget.LinearLayout) bindings[58] // fallback_container
            , (android.widget.ImageView) bindings[94] // iv_left_action_icon
            , (android.widget.ImageView) bindings[24] // iv_protection_status
            , (android.widget.ImageView) bindings[38] // iv_protection_status_stats
            , (android.widget.ImageView) bindings[99] // iv_right_action_icon
            , (android.widget.LinearLayout) bindings[21] // labels_group_container
            , (android.widget.LinearLayout) bindings[29] // ll_censorship_semaphore
            , (android.widget.LinearLayout) bindings[69] // ll_countries_container
            , (android.widget.LinearLayout) bindings[34] // ll_speed_stats
            , (org.amnezia.awg.widget.HorizontalSwipeLayout) bindings[2] // main_container
            , (com.google.android.material.card.MaterialCardView) bindings[5] // mode_switch_card
            , (android.widget.LinearLayout) bindings[89] // nav_esim
            , (android.widget.LinearLayout) bindings[91] // nav_remote_browser
            , (android.widget.LinearLayout) bindings[90] // nav_xgps
            , (android.widget.LinearLayout) bindings[70] // notice_container
            , (com.google.android.material.card.MaterialCardView) bindings[9] // protocol_switch_card
            , (com.google.android.material.card.MaterialCardView) bindings[76] // round_switch_card
            , (android.widget.ImageView) bindings[77] // round_switch_icon
            , (androidx.core.widget.NestedScrollView) bindings[68] // scroll_countries
            , (android.widget.FrameLayout) bindings[67] // server_accordion_content
            , (android.widget.LinearLayout) bindings[43] // server_buttons_row
            , (android.widget.LinearLayout) bindings[62] // server_dropdown_trigger
            , (android.view.View) bindings[42] // speed_horizontal_divider
            , (android.widget.LinearLayout) bindings[20] // stats_container
            , (android.view.View) bindings[54] // status_dot_instagram
            , (android.view.View) bindings[56] // status_dot_telegram
            , (android.view.View) bindings[50] // status_dot_x
            , (android.view.View) bindings[52] // status_dot_youtube
            , (android.widget.TextView) bindings[55] // status_text_instagram
            , (android.widget.TextView) bindings[57] // status_text_telegram
            , (android.widget.TextView) bindings[51] // status_text_x
            , (android.widget.TextView) bindings[53] // status_text_youtube
            , (com.google.android.material.materialswitch.MaterialSwitch) bindings[60] // switch_fallback
            , (com.google.android.material.materialswitch.MaterialSwitch) bindings[27] // switch_red_mode_inline
            , (com.google.android.material.materialswitch.MaterialSwitch) bindings[26] // switch_world_mode_inline
            , (android.widget.LinearLayout) bindings[6] // toggleGroupMode
            , (android.widget.LinearLayout) bindings[10] // toggleGroupProtocol
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[4] // top_navigation_bar
            , (org.amnezia.awg.widget.ToggleSwitch) bindings[75] // tunnel_switch
            , (android.widget.TextView) bindings[79] // tv_beta_notice
            , (android.widget.TextView) bindings[30] // tv_censorship_label
            , (android.widget.TextView) bindings[25] // tv_current_mode
            , (android.widget.TextView) bindings[28] // tv_daily_limit_remaining
            , (android.widget.TextView) bindings[59] // tv_fallback_label
            , (android.widget.TextView) bindings[16] // tv_lang_code
            , (android.widget.TextView) bindings[15] // tv_lang_flag
            , (android.widget.TextView) bindings[95] // tv_left_action_btn
            , (android.widget.TextView) bindings[96] // tv_left_action_subtitle
            , (android.widget.TextView) bindings[3] // tv_marquee_status
            , (android.widget.TextView) bindings[71] // tv_network_notice
            , (android.widget.TextView) bindings[80] // tv_nickname
            , (android.widget.TextView) bindings[81] // tv_notification
            , (android.widget.TextView) bindings[22] // tv_privacy_disclaimer
            , (android.widget.TextView) bindings[18] // tv_red_label
            , (android.widget.TextView) bindings[100] // tv_right_action_btn
            , (android.widget.TextView) bindings[101] // tv_right_action_subtitle
            , (android.widget.TextView) bindings[45] // tv_selected_country
            , (android.widget.TextView) bindings[64] // tv_server_dropdown_country
            , (android.widget.TextView) bindings[63] // tv_server_flag
            , (android.widget.TextView) bindings[40] // tv_upload_label
            , (android.widget.LinearLayout) bindings[39] // upload_layout
            , (android.widget.TextView) bindings[41] // upload_speed
            , (android.widget.LinearLayout) bindings[92] // user_actions_row
            , (com.google.android.material.card.MaterialCardView) bindings[78] // user_info_card
            );
        // Slot 0 is the root itself. mapBindings puts it there instead of taking it from the id
        // table.
        this.rootFrame = (android.widget.FrameLayout) bindings[0];
        // Clears the tag that mapBindings used to recognise the root, so the tag does not stay on
        // the view after binding.
        this.rootFrame.setTag(null);
        // Attaches this binding to the root view, so the binding can later be looked up from that
        // view.
        setRootTag(root);
        // Schedules the first binding pass. This also replaces the initial all-ones flags with the
        // single invalidateAll bit.
        invalidateAll();
    }

    /**
     * Marks everything dirty and schedules a rebind, such as on first construction.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
            // Plain assignment, not OR, so any tunnel bit already pending is dropped: a value of
            // 0x1 becomes 0x4, not 0x5.
            mDirtyFlags = 0x4L;
        }
        // Called after the lock is released, so the rebind request does not hold this object's
        // monitor.
        requestRebind();
    }

    /**
     * Reports whether any dirty bit is set. For example, after invalidateAll the flags are 0x4, so
     * this returns true until executeBindings resets them to 0.
     */
    @Override
    public boolean hasPendingBindings() {
        // Reads under the same monitor that guards every write of mDirtyFlags, so it never sees a
        // half-finished update.
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches by generated BR id to the typed setters. It returns false for any other id so the
     * caller knows the variable was not accepted. A value of the wrong type for a known id fails
     * at the cast.
     */
    public boolean setVariable(int variableId, Object variable) {
        boolean variableSet = true;
        if (org.amnezia.awg.BR.fragment == variableId) {
            setFragment((org.amnezia.awg.fragment.TunnelListFragment) variable);
        }
        else if (org.amnezia.awg.BR.tunnel == variableId) {
            setTunnel((org.amnezia.awg.model.ObservableTunnel) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    /**
     * Only stores the fragment. It sets no dirty bit and calls no requestRebind, so
     * hasPendingBindings does not change.
     */
    public void setFragment(@Nullable org.amnezia.awg.fragment.TunnelListFragment fragment) {
        this.mFragment = fragment;
    }
    /**
     * Only stores the tunnel. It sets no dirty bit and calls no requestRebind, so assigning a new
     * tunnel by itself schedules nothing.
     */
    public void setTunnel(@Nullable org.amnezia.awg.model.ObservableTunnel tunnel) {
        this.mTunnel = tunnel;
    }

    /**
     * Routes change callbacks by local field index. Index 0 is the tunnel, and any other index
     * returns false to mean the change was not handled.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeTunnel((org.amnezia.awg.model.ObservableTunnel) object, fieldId);
        }
        return false;
    }
    /**
     * Treats only the BR._all notification as a change. A notification for one named property
     * returns false and leaves mDirtyFlags untouched.
     */
    private boolean onChangeTunnel(org.amnezia.awg.model.ObservableTunnel tunnel, int fieldId) {
        if (fieldId == org.amnezia.awg.BR._all) {
            synchronized(this) {
                    // Uses OR so bits already pending stay set: with 0x4 pending, the flags become
                    // 0x5.
                    mDirtyFlags |= 0x1L;
            }
            // Returning true tells the base class the change was accepted and a rebind is needed.
            return true;
        }
        return false;
    }

    /**
     * Runs the binding pass. It clears every dirty bit under the monitor and writes no view
     * properties, so afterwards hasPendingBindings returns false until invalidateAll or a tunnel
     * change sets a bit again.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
}
