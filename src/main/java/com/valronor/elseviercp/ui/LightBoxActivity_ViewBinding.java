/*
 * Attaches LightBoxActivity's LightBoxView field and sends the close button's clicks to
 * onCloseClicked, then undoes both on unbind. Both views are required, and a missing id throws
 * while binding.
 */
package com.valronor.elseviercp.ui;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.lightbox.LightBoxView;

public class LightBoxActivity_ViewBinding implements Unbinder {
  private LightBoxActivity target;

  /**
   * Kept so that unbind can detach the click listener it installed.
   */
  private View closeButton;

  @UiThread
  public LightBoxActivity_ViewBinding(final LightBoxActivity target, View source) {
    this.target = target;

    View view;
    target.mLightBoxView = Utils.findRequiredViewAsType(source, R.id.light_box_view, "field 'mLightBoxView'", LightBoxView.class);
    view = Utils.findRequiredView(source, R.id.light_box_close_button, "method 'onCloseClicked'");
    closeButton = view;
    // The debouncing listener ignores repeat taps until the main thread's next pass, so a burst of
    // taps calls onCloseClicked once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.onCloseClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LightBoxActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLightBoxView = null;

    // Detaching the listener drops its reference to the activity held in target.
    closeButton.setOnClickListener(null);
    closeButton = null;
  }
}
