/*
 * Wraps the dialog_server_picker layout so callers reach its two buttons, two text views, the list
 * container and its scroll view through typed final fields instead of repeated lookups. Callers
 * either inflate the layout, which passes the new root to bind, or call bind on a root that is
 * already inflated. bind finds every child by id and builds the object only after all of them are
 * found, so a binding never holds a null view. A missing child aborts with a NullPointerException
 * that names the first id not found.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import org.amnezia.awg.R;

public final class DialogServerPickerBinding implements ViewBinding {
    /**
     * This is the same view that was passed to bind, and getRoot returns it as the content a
     * dialog would show.
     */
    private final LinearLayout rootView;

    public final MaterialButton btnCloseServerPicker;

    public final MaterialButton dashboardPickerAlternate;

    public final TextView dashboardPickerSubtitle;

    public final TextView dashboardPickerTitle;

    public final LinearLayout serverPickerList;

    public final NestedScrollView serverPickerScroll;

    private DialogServerPickerBinding(LinearLayout rootView, MaterialButton btnCloseServerPicker,
            MaterialButton dashboardPickerAlternate, TextView dashboardPickerSubtitle,
            TextView dashboardPickerTitle, LinearLayout serverPickerList,
            NestedScrollView serverPickerScroll) {
        this.rootView = rootView;
        this.btnCloseServerPicker = btnCloseServerPicker;
        this.dashboardPickerAlternate = dashboardPickerAlternate;
        this.dashboardPickerSubtitle = dashboardPickerSubtitle;
        this.dashboardPickerTitle = dashboardPickerTitle;
        this.serverPickerList = serverPickerList;
        this.serverPickerScroll = serverPickerScroll;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogServerPickerBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a container and stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogServerPickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent is passed only so the root gets layout params from it; attach is always false
        // here, and attaching is done by hand below. If attachToParent is true and parent is null,
        // addView throws NullPointerException.
        View root = inflater.inflate(R.layout.dialog_server_picker, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogServerPickerBinding bind(@NonNull View rootView) {
        // On the first missing view, id holds the id that gets reported.
        int id;
        // Each lookup sets id before it searches, and a failed lookup breaks out of this labeled
        // block straight to the throw, which skips the constructor.
        missingId: {
            id = R.id.btn_close_server_picker;
            MaterialButton btnCloseServerPicker = ViewBindings.findChildViewById(rootView, id);
            if (btnCloseServerPicker == null) {
                break missingId;
            }

            id = R.id.dashboard_picker_alternate;
            MaterialButton dashboardPickerAlternate = ViewBindings.findChildViewById(rootView, id);
            if (dashboardPickerAlternate == null) {
                break missingId;
            }

            id = R.id.dashboard_picker_subtitle;
            TextView dashboardPickerSubtitle = ViewBindings.findChildViewById(rootView, id);
            if (dashboardPickerSubtitle == null) {
                break missingId;
            }

            id = R.id.dashboard_picker_title;
            TextView dashboardPickerTitle = ViewBindings.findChildViewById(rootView, id);
            if (dashboardPickerTitle == null) {
                break missingId;
            }

            id = R.id.server_picker_list;
            LinearLayout serverPickerList = ViewBindings.findChildViewById(rootView, id);
            if (serverPickerList == null) {
                break missingId;
            }

            id = R.id.server_picker_scroll;
            NestedScrollView serverPickerScroll = ViewBindings.findChildViewById(rootView, id);
            if (serverPickerScroll == null) {
                break missingId;
            }

            // The cast assumes the layout's top view is a LinearLayout; any other root fails here
            // with ClassCastException even when every child was found.
            return new DialogServerPickerBinding((LinearLayout) rootView, btnCloseServerPicker,
                    dashboardPickerAlternate, dashboardPickerSubtitle, dashboardPickerTitle,
                    serverPickerList, serverPickerScroll);
        }
        // getResourceName gives the full name in package:type/entry form. For example, if only the
        // scroll view is missing, every earlier lookup succeeded and id was last set to
        // server_picker_scroll, so the message ends with that entry.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
