/*
 * Binds item_tariff, a card layout holding a buy button and title, description and price text
 * views, to typed fields. inflate builds the view tree and hands its root to bind, which looks up
 * the button and the text views by id and fails on the first one that is absent. The card itself
 * is never looked up: the root serves both as getRoot's result and as cardTariff.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

import org.amnezia.awg.R;

public final class ItemTariffBinding implements ViewBinding {
    @NonNull
    private final MaterialCardView rootView;

    @NonNull
    public final MaterialButton btnBuy;

    @NonNull
    public final MaterialCardView cardTariff;

    @NonNull
    public final TextView tvDesc;

    @NonNull
    public final TextView tvPrice;

    @NonNull
    public final TextView tvTitle;

    private ItemTariffBinding(@NonNull MaterialCardView rootView, @NonNull MaterialButton btnBuy,
            @NonNull MaterialCardView cardTariff, @NonNull TextView tvDesc,
            @NonNull TextView tvPrice, @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBuy = btnBuy;
        // bind passes the same object for rootView and cardTariff, so changes made through either
        // field act on one view.
        this.cardTariff = cardTariff;
        this.tvDesc = tvDesc;
        this.tvPrice = tvPrice;
        this.tvTitle = tvTitle;
    }

    @Override
    @NonNull
    public MaterialCardView getRoot() {
        return rootView;
    }

    @NonNull
    public static ItemTariffBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ItemTariffBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // The parent only lends layout params here; attaching happens in the next step. With
        // attachToParent true, parent must be non-null or addView throws NullPointerException.
        View root = inflater.inflate(R.layout.item_tariff, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ItemTariffBinding bind(@NonNull View rootView) {
        // On the first missing view, id holds the id that gets reported.
        int id;
        missingId: {
            id = R.id.btn_buy;
            MaterialButton btnBuy = ViewBindings.findChildViewById(rootView, id);
            if (btnBuy == null) {
                break missingId;
            }

            // There is no id lookup here, so id still holds btn_buy. If the root is not a
            // MaterialCardView, this cast throws ClassCastException instead of the missing-view
            // exception.
            MaterialCardView cardTariff = (MaterialCardView) rootView;

            id = R.id.tv_desc;
            TextView tvDesc = ViewBindings.findChildViewById(rootView, id);
            if (tvDesc == null) {
                break missingId;
            }

            id = R.id.tv_price;
            TextView tvPrice = ViewBindings.findChildViewById(rootView, id);
            if (tvPrice == null) {
                break missingId;
            }

            id = R.id.tv_title;
            TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitle == null) {
                break missingId;
            }

            return new ItemTariffBinding((MaterialCardView) rootView, btnBuy, cardTariff, tvDesc,
                    tvPrice, tvTitle);
        }
        // For example, if btn_buy is present but tv_desc is absent, id was last set to tv_desc and
        // the message ends with that resource's full name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
