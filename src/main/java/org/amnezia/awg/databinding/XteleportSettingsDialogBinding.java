/*
 * View binding for the settings dialog layout: inflate builds the view tree from the layout
 * resource, and bind finds eight child views by ID. bind then passes them, with the root
 * ScrollView, to the private constructor. The result exposes those views as final fields that are
 * set once and never reassigned. bind fails with an exception instead of returning a partial
 * binding, so every field of a returned instance refers to a found view.
 */
package org.amnezia.awg.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

import org.amnezia.awg.R;

public final class XteleportSettingsDialogBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView btnAboutProduct;

  @NonNull
  public final MaterialButton btnInformationSecurity;

  @NonNull
  public final MaterialButton btnUpdateKeys;

  @NonNull
  public final LinearLayout keyStatusToggle;

  @NonNull
  public final SwitchMaterial switchAutoKeys;

  @NonNull
  public final SwitchMaterial switchRiskIndicator;

  @NonNull
  public final SwitchMaterial switchThreatAlerts;

  @NonNull
  public final TextView tvKeyStatus;

  /**
   * Private, so bind is the only way to create an instance, and it runs only after every lookup
   * has succeeded.
   */
  private XteleportSettingsDialogBinding(@NonNull ScrollView rootView,
      @NonNull TextView btnAboutProduct, @NonNull MaterialButton btnInformationSecurity,
      @NonNull MaterialButton btnUpdateKeys, @NonNull LinearLayout keyStatusToggle,
      @NonNull SwitchMaterial switchAutoKeys, @NonNull SwitchMaterial switchRiskIndicator,
      @NonNull SwitchMaterial switchThreatAlerts, @NonNull TextView tvKeyStatus) {
    this.rootView = rootView;
    this.btnAboutProduct = btnAboutProduct;
    this.btnInformationSecurity = btnInformationSecurity;
    this.btnUpdateKeys = btnUpdateKeys;
    this.keyStatusToggle = keyStatusToggle;
    this.switchAutoKeys = switchAutoKeys;
    this.switchRiskIndicator = switchRiskIndicator;
    this.switchThreatAlerts = switchThreatAlerts;
    this.tvKeyStatus = tvKeyStatus;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the top of the inflated tree, the same view that was passed to bind.
    return rootView;
  }

  @NonNull
  public static XteleportSettingsDialogBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the caller must attach the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static XteleportSettingsDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // LayoutInflater is always told not to attach, so it returns the layout's own root rather than
    // the parent, and bind receives the ScrollView. If attachToParent is true while parent is
    // null, addView below throws a NullPointerException.
    View root = inflater.inflate(R.layout.xteleport_settings_dialog, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static XteleportSettingsDialogBinding bind(@NonNull View rootView) {
    // Looks up every required child view; the first missing ID is reported.
    int id;
    // Each failed lookup breaks out of this labeled block with id still holding the ID that
    // failed. A successful run returns from inside the block, so reaching the code after it always
    // means a view was missing.
    missingId: {
      id = R.id.btn_about_product;
      // The search covers the views inside rootView, not rootView itself.
      TextView btnAboutProduct = ViewBindings.findChildViewById(rootView, id);
      if (btnAboutProduct == null) {
        break missingId;
      }

      id = R.id.btn_information_security;
      MaterialButton btnInformationSecurity = ViewBindings.findChildViewById(rootView, id);
      if (btnInformationSecurity == null) {
        break missingId;
      }

      id = R.id.btn_update_keys;
      MaterialButton btnUpdateKeys = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdateKeys == null) {
        break missingId;
      }

      id = R.id.key_status_toggle;
      LinearLayout keyStatusToggle = ViewBindings.findChildViewById(rootView, id);
      if (keyStatusToggle == null) {
        break missingId;
      }

      id = R.id.switch_auto_keys;
      SwitchMaterial switchAutoKeys = ViewBindings.findChildViewById(rootView, id);
      if (switchAutoKeys == null) {
        break missingId;
      }

      id = R.id.switch_risk_indicator;
      SwitchMaterial switchRiskIndicator = ViewBindings.findChildViewById(rootView, id);
      if (switchRiskIndicator == null) {
        break missingId;
      }

      id = R.id.switch_threat_alerts;
      SwitchMaterial switchThreatAlerts = ViewBindings.findChildViewById(rootView, id);
      if (switchThreatAlerts == null) {
        break missingId;
      }

      id = R.id.tv_key_status;
      TextView tvKeyStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvKeyStatus == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ScrollView, for example when bind
      // is given an inner view instead of the layout root.
      return new XteleportSettingsDialogBinding((ScrollView) rootView, btnAboutProduct,
          btnInformationSecurity, btnUpdateKeys, keyStatusToggle, switchAutoKeys,
          switchRiskIndicator, switchThreatAlerts, tvKeyStatus);
    }
    // Converts the numeric ID into its full resource name, such as
    // org.amnezia.awg:id/tv_key_status, so the message names the view that is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
