/*
 * Connects SettingsFragment's eight view fields to the views in an inflated layout, and later
 * disconnects them. The constructor looks up each view by resource id with findRequiredViewAsType,
 * which throws instead of leaving a field null when a view is missing or has another type. unbind
 * nulls every field and the stored target, so the fragment keeps no references to a destroyed view
 * hierarchy.
 */
package com.valronor.elseviercp.ui.settings;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;

public class SettingsFragment_ViewBinding implements Unbinder {
  /**
   * Null once unbind has run; that is how a repeated unbind is detected.
   */
  private SettingsFragment target;

  @UiThread
  public SettingsFragment_ViewBinding(SettingsFragment target, View source) {
    this.target = target;

    target.updateUpdateConditionTextview = Utils.findRequiredViewAsType(source, R.id.update_update_condition_textview, "field 'updateUpdateConditionTextview'", TextView.class);
    target.settingsUpdatesLayout = Utils.findRequiredViewAsType(source, R.id.settings_updates_layout, "field 'settingsUpdatesLayout'", RelativeLayout.class);
    target.settingsHelpLayout = Utils.findRequiredViewAsType(source, R.id.settings_help_layout, "field 'settingsHelpLayout'", RelativeLayout.class);
    target.settingsLegalLayout = Utils.findRequiredViewAsType(source, R.id.settings_legal_layout, "field 'settingsLegalLayout'", RelativeLayout.class);
    target.settingsTncLayout = Utils.findRequiredViewAsType(source, R.id.settings_tnc_layout, "field 'settingsTncLayout'", RelativeLayout.class);
    target.settingsContactusLayout = Utils.findRequiredViewAsType(source, R.id.settings_contactus_layout, "field 'settingsContactusLayout'", RelativeLayout.class);
    target.logoutButton = Utils.findRequiredViewAsType(source, R.id.logout_button, "field 'logoutButton'", TextView.class);
    target.appVersionTextview = Utils.findRequiredViewAsType(source, R.id.app_version_textview, "field 'appVersionTextview'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingsFragment target = this.target;
    // The target is copied locally, a second call fails here, and the field is cleared before the
    // views are nulled, so one instance can never unbind the fragment twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.updateUpdateConditionTextview = null;
    target.settingsUpdatesLayout = null;
    target.settingsHelpLayout = null;
    target.settingsLegalLayout = null;
    target.settingsTncLayout = null;
    target.settingsContactusLayout = null;
    target.logoutButton = null;
    target.appVersionTextview = null;
  }
}
