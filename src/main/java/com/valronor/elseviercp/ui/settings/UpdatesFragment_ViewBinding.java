/*
 * Connects the views of the updates settings layout to UpdatesFragment. The constructor looks up
 * each required view, stores it in the fragment's fields, and routes switch changes and taps to
 * the fragment's handler methods. It keeps its own references to the five views that carry
 * listeners, so unbind can detach those listeners and null every field it set. unbind works once
 * per binding; a second call throws.
 */
package com.valronor.elseviercp.ui.settings;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.custom.ProgressWheel;

public class UpdatesFragment_ViewBinding implements Unbinder {
  private UpdatesFragment target;

  /**
   * Held here because unbind needs them to detach listeners. The status layout and restore button
   * are never stored on the fragment, so these fields are their only references.
   */
  private View autoUpdateSwitchView;

  private View cellularSwitchView;

  private View notificationsSwitchView;

  private View statusLayoutView;

  private View restoreDatabaseButtonView;

  @UiThread
  public UpdatesFragment_ViewBinding(final UpdatesFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredViewAsType throws if the id is missing from source or the view has another type.
    // The quoted text names the field in that error.
    target.mStatusImageView = Utils.findRequiredViewAsType(source, R.id.updates_status_imageview, "field 'mStatusImageView'", ImageView.class);
    target.mStatusProgressBar = Utils.findRequiredViewAsType(source, R.id.updates_status_progressbar, "field 'mStatusProgressBar'", ProgressWheel.class);
    target.mStatusTitleTextView = Utils.findRequiredViewAsType(source, R.id.updates_status_title_textview, "field 'mStatusTitleTextView'", TextView.class);
    target.mStatusProgressTextView = Utils.findRequiredViewAsType(source, R.id.updates_status_progress_textview, "field 'mStatusProgressTextView'", TextView.class);
    // One lookup serves both the field and the listener, so the description names both for the
    // error raised when the view is missing.
    view = Utils.findRequiredView(source, R.id.updates_auto_update_switch, "field 'mAutoUpdateSwitch' and method 'onAutoUpdateClick'");
    target.mAutoUpdateSwitch = Utils.castView(view, R.id.updates_auto_update_switch, "field 'mAutoUpdateSwitch'", Switch.class);
    autoUpdateSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onAutoUpdateClick(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.updates_cellular_switch, "field 'mCellularSwitch' and method 'onUpdateOverCellularClick'");
    target.mCellularSwitch = Utils.castView(view, R.id.updates_cellular_switch, "field 'mCellularSwitch'", Switch.class);
    cellularSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onUpdateOverCellularClick(p1);
      }
    });
    view = Utils.findRequiredView(source, R.id.updates_notifications_switch, "field 'mNotificationsSwitch' and method 'onNotificationsCheckedChanged'");
    target.mNotificationsSwitch = Utils.castView(view, R.id.updates_notifications_switch, "field 'mNotificationsSwitch'", Switch.class);
    notificationsSwitchView = view;
    ((CompoundButton) view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onNotificationsCheckedChanged(p1);
      }
    });
    target.mLastUpdatedTextView = Utils.findRequiredViewAsType(source, R.id.updates_last_updated_textview, "field 'mLastUpdatedTextView'", TextView.class);
    target.mSettingsIndicationTextView = Utils.findRequiredViewAsType(source, R.id.updates_settings_indication_textview, "field 'mSettingsIndicationTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.updates_status_layout, "method 'onDownloadButtonClick'");
    statusLayoutView = view;
    // The debouncing listener ignores further clicks until the main thread re-enables it, so a
    // quick double tap triggers one download action.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDownloadButtonClick();
      }
    });
    view = Utils.findRequiredView(source, R.id.updates_restore_database_button, "method 'onRestoreDatabaseClick'");
    restoreDatabaseButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRestoreDatabaseClick();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdatesFragment target = this.target;
    // Clearing target first makes a second unbind fail fast instead of touching fields that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mStatusImageView = null;
    target.mStatusProgressBar = null;
    target.mStatusTitleTextView = null;
    target.mStatusProgressTextView = null;
    target.mAutoUpdateSwitch = null;
    target.mCellularSwitch = null;
    target.mNotificationsSwitch = null;
    target.mLastUpdatedTextView = null;
    target.mSettingsIndicationTextView = null;

    ((CompoundButton) autoUpdateSwitchView).setOnCheckedChangeListener(null);
    autoUpdateSwitchView = null;
    ((CompoundButton) cellularSwitchView).setOnCheckedChangeListener(null);
    cellularSwitchView = null;
    ((CompoundButton) notificationsSwitchView).setOnCheckedChangeListener(null);
    notificationsSwitchView = null;
    statusLayoutView.setOnClickListener(null);
    statusLayoutView = null;
    restoreDatabaseButtonView.setOnClickListener(null);
    restoreDatabaseButtonView = null;
  }
}
