/*
 * Connects AdverseReactionDetailFragment to its inflated layout. The constructor looks up four
 * views by id, stores them in the fragment's fields, and routes clicks on the monograph button to
 * onViewMonographClicked. unbind reverses this by clearing those fields and removing the click
 * listener, and it may run only once per binding.
 */
package com.valronor.elseviercp.ui.adr;

import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;

public class AdverseReactionDetailFragment_ViewBinding implements Unbinder {
  private AdverseReactionDetailFragment target;

  private View viewMonographButton;

  @UiThread
  public AdverseReactionDetailFragment_ViewBinding(final AdverseReactionDetailFragment target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws at bind time if the id is missing from the layout or has a
    // different view type.
    target.mMonographTextView = Utils.findRequiredViewAsType(source, R.id.adr_detail_monograph_textview, "field 'mMonographTextView'", TextView.class);
    target.mTableLayout = Utils.findRequiredViewAsType(source, R.id.adr_detail_table_layout, "field 'mTableLayout'", TableLayout.class);
    target.mReactionTextView = Utils.findRequiredViewAsType(source, R.id.adr_detail_reaction_text_view, "field 'mReactionTextView'", TextView.class);
    target.mDescriptionTextView = Utils.findRequiredViewAsType(source, R.id.adr_detail_description_text_view, "field 'mDescriptionTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.adr_detail_monograph_button, "method 'onViewMonographClicked'");
    viewMonographButton = view;
    // The debouncing listener drops a click that arrives right after another, so a quick double
    // tap starts only one monograph query.
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onViewMonographClicked();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    AdverseReactionDetailFragment target = this.target;
    // target also serves as the bound flag: it is cleared on the first unbind, so any second call
    // throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mMonographTextView = null;
    target.mTableLayout = null;
    target.mReactionTextView = null;
    target.mDescriptionTextView = null;

    // Removing the listener drops its reference back to the fragment.
    viewMonographButton.setOnClickListener(null);
    viewMonographButton = null;
  }
}
