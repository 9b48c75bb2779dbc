/*
 * Binds remote_browser_dialog_fragment to typed fields: a ScrollView root holding buttons, a
 * contact input, radio buttons, two radio groups, a label, and a table with a horizontal scroll
 * view. inflate creates the tree and passes its root to bind, and bind also serves code that
 * already holds an inflated root. bind searches the root's descendants for thirteen ids in a fixed
 * order and constructs the binding only when all are found, so every field is non-null after
 * construction. Unlike the other bindings in this package, no parameters or results carry nullness
 * annotations, but the behavior is the same.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import org.amnezia.awg.R;

public final class RemoteBrowserDialogFragmentBinding implements ViewBinding {
    /**
     * getRoot returns this field, which is the view passed to bind cast to ScrollView.
     */
    private final ScrollView rootView;

    public final MaterialButton btnBuyBrowser;

    public final Button btnClose;

    public final TextInputEditText etRdpContact;

    public final HorizontalScrollView hsvRdpTable;

    /**
     * Each radio button is bound on its own, apart from the two RadioGroup fields, so code can
     * test or check a single button without going through a group.
     */
    public final RadioButton rbRdpEmail;

    public final RadioButton rbRdpPower;

    public final RadioButton rbRdpStealth;

    public final RadioButton rbRdpTelegram;

    public final RadioButton rbRdpWhatsapp;

    public final RadioGroup rgRdpDelivery;

    public final RadioGroup rgRdpPlans;

    /**
     * tlRdpTable and hsvRdpTable are found independently, and bind does not check how the two are
     * nested.
     */
    public final TableLayout tlRdpTable;

    public final TextView tvActiveRdpsLabel;

    private RemoteBrowserDialogFragmentBinding(ScrollView rootView, MaterialButton btnBuyBrowser,
            Button btnClose, TextInputEditText etRdpContact, HorizontalScrollView hsvRdpTable,
            RadioButton rbRdpEmail, RadioButton rbRdpPower, RadioButton rbRdpStealth,
            RadioButton rbRdpTelegram, RadioButton rbRdpWhatsapp, RadioGroup rgRdpDelivery,
            RadioGroup rgRdpPlans, TableLayout tlRdpTable, TextView tvActiveRdpsLabel) {
        this.rootView = rootView;
        this.btnBuyBrowser = btnBuyBrowser;
        this.btnClose = btnClose;
        this.etRdpContact = etRdpContact;
        this.hsvRdpTable = hsvRdpTable;
        this.rbRdpEmail = rbRdpEmail;
        this.rbRdpPower = rbRdpPower;
        this.rbRdpStealth = rbRdpStealth;
        this.rbRdpTelegram = rbRdpTelegram;
        this.rbRdpWhatsapp = rbRdpWhatsapp;
        this.rgRdpDelivery = rgRdpDelivery;
        this.rgRdpPlans = rgRdpPlans;
        this.tlRdpTable = tlRdpTable;
        this.tvActiveRdpsLabel = tvActiveRdpsLabel;
    }

    @Override
    public ScrollView getRoot() {
        return rootView;
    }

    public static RemoteBrowserDialogFragmentBinding inflate(LayoutInflater inflater) {
        // With no parent, the root gets no layout params from a container and is left detached.
        return inflate(inflater, null, false);
    }

    public static RemoteBrowserDialogFragmentBinding inflate(LayoutInflater inflater,
            ViewGroup parent, boolean attachToParent) {
        // The parent only lends layout params because attach is always false here; attaching is
        // done by hand below. If attachToParent is true with a null parent, addView throws
        // NullPointerException.
        View root = inflater.inflate(R.layout.remote_browser_dialog_fragment, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static RemoteBrowserDialogFragmentBinding bind(View rootView) {
        // On the first missing view, id holds the id that gets reported.
        int id;
        // The lookups run in the order written, and the first failing one breaks out to the throw.
        // For example, a layout lacking both rb_rdp_power and tl_rdp_table reports rb_rdp_power,
        // because it is checked earlier and id is never advanced past it.
        missingId: {
            id = R.id.btn_buy_browser;
            MaterialButton btnBuyBrowser = ViewBindings.findChildViewById(rootView, id);
            if (btnBuyBrowser == null) {
                break missingId;
            }

            id = R.id.btn_close;
            Button btnClose = ViewBindings.findChildViewById(rootView, id);
            if (btnClose == null) {
                break missingId;
            }

            id = R.id.et_rdp_contact;
            TextInputEditText etRdpContact = ViewBindings.findChildViewById(rootView, id);
            if (etRdpContact == null) {
                break missingId;
            }

            id = R.id.hsv_rdp_table;
            HorizontalScrollView hsvRdpTable = ViewBindings.findChildViewById(rootView, id);
            if (hsvRdpTable == null) {
                break missingId;
            }

            id = R.id.rb_rdp_email;
            RadioButton rbRdpEmail = ViewBindings.findChildViewById(rootView, id);
            if (rbRdpEmail == null) {
                break missingId;
            }

            id = R.id.rb_rdp_power;
            RadioButton rbRdpPower = ViewBindings.findChildViewById(rootView, id);
            if (rbRdpPower == null) {
                break missingId;
            }

            id = R.id.rb_rdp_stealth;
            RadioButton rbRdpStealth = ViewBindings.findChildViewById(rootView, id);
            if (rbRdpStealth == null) {
                break missingId;
            }

            id = R.id.rb_rdp_telegram;
            RadioButton rbRdpTelegram = ViewBindings.findChildViewById(rootView, id);
            if (rbRdpTelegram == null) {
                break missingId;
            }

            id = R.id.rb_rdp_whatsapp;
            RadioButton rbRdpWhatsapp = ViewBindings.findChildViewById(rootView, id);
            if (rbRdpWhatsapp == null) {
                break missingId;
            }

            id = R.id.rg_rdp_delivery;
            RadioGroup rgRdpDelivery = ViewBindings.findChildViewById(rootView, id);
            if (rgRdpDelivery == null) {
                break missingId;
            }

            id = R.id.rg_rdp_plans;
            RadioGroup rgRdpPlans = ViewBindings.findChildViewById(rootView, id);
            if (rgRdpPlans == null) {
                break missingId;
            }

            id = R.id.tl_rdp_table;
            TableLayout tlRdpTable = ViewBindings.findChildViewById(rootView, id);
            if (tlRdpTable == null) {
                break missingId;
            }

            id = R.id.tv_active_rdps_label;
            TextView tvActiveRdpsLabel = ViewBindings.findChildViewById(rootView, id);
            if (tvActiveRdpsLabel == null) {
                break missingId;
            }

            // The cast runs only after all thirteen lookups succeed. A root that is not a
            // ScrollView then fails with ClassCastException, not the missing-view message.
            return new RemoteBrowserDialogFragmentBinding((ScrollView) rootView, btnBuyBrowser,
                    btnClose, etRdpContact, hsvRdpTable, rbRdpEmail, rbRdpPower, rbRdpStealth,
                    rbRdpTelegram, rbRdpWhatsapp, rgRdpDelivery, rgRdpPlans, tlRdpTable,
                    tvActiveRdpsLabel);
        }
        // id is the last id set before the break, and getResourceName turns it into the full
        // package:id/entry name used in the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
