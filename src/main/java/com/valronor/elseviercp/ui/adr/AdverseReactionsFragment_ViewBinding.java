/*
 * Connects the fragment's layout to its fields and handlers. The constructor looks up each
 * required view by id, stores it in the fragment's package-private fields, and attaches listeners
 * that pass events on to the fragment's methods. Views that carry listeners are also kept here so
 * unbind can detach them. unbind nulls every bound field and may run only once.
 */
package com.valronor.elseviercp.ui.adr;

import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.custom.ClearableEditText;

public class AdverseReactionsFragment_ViewBinding implements Unbinder {
  private AdverseReactionsFragment target;

  /**
   * These view fields are kept only so unbind can remove the listeners attached to them.
   */
  private View searchFieldView;

  private View suggestionsView;

  private View viewReactionsButton;

  private View clearAllButton;

  private View layoutView;

  @UiThread
  public AdverseReactionsFragment_ViewBinding(final AdverseReactionsFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an error that includes this description when the id is missing
    // from the layout. The search field is both the mSearchField target and the source of
    // editor-action and focus events.
    view = Utils.findRequiredView(source, R.id.search_field, "field 'mSearchField', method 'onEditorAction', and method 'onSearchFocusChange'");
    target.mSearchField = Utils.castView(view, R.id.search_field, "field 'mSearchField'", ClearableEditText.class);
    searchFieldView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        return target.onEditorAction(p1, p2);
      }
    });
    // Passes the focus flag to onSearchFocusChange, which shows or hides the keyboard.
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View p0, boolean p1) {
        target.onSearchFocusChange(p1);
      }
    });
    target.mEmptyText = Utils.findRequiredViewAsType(source, R.id.empty_text, "field 'mEmptyText'", TextView.class);
    target.mBuilder = Utils.findRequiredViewAsType(source, R.id.builder, "field 'mBuilder'", ExpandableListView.class);
    view = Utils.findRequiredView(source, R.id.suggestions, "field 'mSuggestions' and method 'onSuggestionClick'");
    target.mSuggestions = Utils.castView(view, R.id.suggestions, "field 'mSuggestions'", ListView.class);
    suggestionsView = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onSuggestionClick(p0, p2);
      }
    });
    target.mBuilderView = Utils.findRequiredViewAsType(source, R.id.builder_view, "field 'mBuilderView'", FrameLayout.class);
    target.mTextNoReactions = Utils.findRequiredViewAsType(source, R.id.text_no_reactions, "field 'mTextNoReactions'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btn_view_reactions, "field 'mBtnViewReactions' and method 'onViewReactionsClick'");
    target.mBtnViewReactions = Utils.castView(view, R.id.btn_view_reactions, "field 'mBtnViewReactions'", Button.class);
    viewReactionsButton = view;
    // DebouncingOnClickListener lets only one of several rapid taps through.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onViewReactionsClick();
      }
    });
    target.mBuilderButtons = Utils.findRequiredViewAsType(source, R.id.builder_buttons, "field 'mBuilderButtons'", RelativeLayout.class);
    view = Utils.findRequiredView(source, R.id.btn_clear_all, "method 'onClearAllClick'");
    clearAllButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClearAllClick();
      }
    });
    // A tap on the root layout clears the search focus.
    view = Utils.findRequiredView(source, R.id.adr_layout, "method 'onLayoutClick'");
    layoutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLayoutClick();
      }
    });
  }

  /**
   * Clears target first, so a second call throws instead of touching views that were already
   * released. The listeners are removed before the view references are dropped.
   */
  @Override
  @CallSuper
  public void unbind() {
    AdverseReactionsFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSearchField = null;
    target.mEmptyText = null;
    target.mBuilder = null;
    target.mSuggestions = null;
    target.mBuilderView = null;
    target.mTextNoReactions = null;
    target.mBtnViewReactions = null;
    target.mBuilderButtons = null;

    ((TextView) searchFieldView).setOnEditorActionListener(null);
    searchFieldView.setOnFocusChangeListener(null);
    searchFieldView = null;
    ((AdapterView<?>) suggestionsView).setOnItemClickListener(null);
    suggestionsView = null;
    viewReactionsButton.setOnClickListener(null);
    viewReactionsButton = null;
    clearAllButton.setOnClickListener(null);
    clearAllButton = null;
    layoutView.setOnClickListener(null);
    layoutView = null;
  }
}
