/*
 * ButterKnife binding that fills LightBoxView's pager and indicator fields from the inflated
 * layout and nulls them on unbind.
 */
package com.valronor.elseviercp.ui.lightbox;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.custom.CircleIndicator;

public class LightBoxView_ViewBinding implements Unbinder {
  private LightBoxView target;

  @UiThread
  public LightBoxView_ViewBinding(LightBoxView target, View source) {
    this.target = target;

    // Each lookup throws if the id is missing or the view is not of the given class.
    target.mViewPager = Utils.findRequiredViewAsType(source, R.id.lightbox_view_pager, "field 'mViewPager'", ViewPager.class);
    target.mCircleIndicator = Utils.findRequiredViewAsType(source, R.id.view_pager_indicator, "field 'mCircleIndicator'", CircleIndicator.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    // The target is copied to a local so this.target can be cleared before its fields are, making
    // a second unbind throw.
    LightBoxView target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mViewPager = null;
    target.mCircleIndicator = null;
  }
}
