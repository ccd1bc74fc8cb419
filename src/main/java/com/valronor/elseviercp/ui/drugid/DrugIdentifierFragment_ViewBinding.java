/*
 * Connects DrugIdentifierFragment's view fields to the views in its layout and wires the imprint
 * field's editor action to the fragment. The constructor looks up each view in source by id and
 * fails with the quoted field description if a view is missing or of the wrong type. unbind clears
 * every field and removes the editor listener. unbind can run only once per binding, because the
 * first call nulls target.
 */
package com.valronor.elseviercp.ui.drugid;

import android.view.KeyEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.custom.ClearableEditText;
import com.valronor.elseviercp.ui.custom.SlidingTabView;

public class DrugIdentifierFragment_ViewBinding implements Unbinder {
  private DrugIdentifierFragment target;

  /**
   * Kept so that unbind can detach the editor-action listener from the same view.
   */
  private View editorView;

  @UiThread
  public DrugIdentifierFragment_ViewBinding(final DrugIdentifierFragment fragment, View source) {
    this.target = fragment;

    fragment.mDrugSearchRecyclerView = Utils.findRequiredViewAsType(source, R.id.lst_drug_search, "field 'mDrugSearchRecyclerView'", RecyclerView.class);
    fragment.mViewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'mViewPager'", ViewPager.class);
    View view;
    fragment.mPlaceholderTextView = Utils.findRequiredViewAsType(source, R.id.drug_id_results_placeholder_text_view, "field 'mPlaceholderTextView'", TextView.class);
    // The view is looked up once and cast to ClearableEditText for the field. The uncast reference
    // is kept for the listener below.
    fragment.mImprintEditText = Utils.castView(view = Utils.findRequiredView(source, R.id.drug_id_search_edit_text, "field 'mImprintEditText' and method 'onImprintEditorAction'"), R.id.drug_id_search_edit_text, "field 'mImprintEditText'", ClearableEditText.class);
    editorView = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        // Returns the fragment's result, which tells the text view whether the action was handled.
        return fragment.onImprintEditorAction(p0, p1, p2);
      }
    });
    fragment.mSlidingTabView = Utils.findRequiredViewAsType(source, R.id.tabs, "field 'mSlidingTabView'", SlidingTabView.class);
    fragment.mSearchToolBar = Utils.findRequiredViewAsType(source, R.id.drug_search_tool_bar, "field 'mSearchToolBar'", RelativeLayout.class);
    fragment.mSuggestionsLayout = Utils.findRequiredView(source, R.id.drug_id_suggestions_wrapper, "field 'mSuggestionsLayout'");
    fragment.mDrugMatchView = Utils.findRequiredViewAsType(source, R.id.drug_match_view, "field 'mDrugMatchView'", DrugMatchView.class);
    fragment.mSuggestionsTextView = Utils.findRequiredViewAsType(source, R.id.suggestions_text_view, "field 'mSuggestionsTextView'", TextView.class);
    fragment.mSuggestionsRecyclerView = Utils.findRequiredViewAsType(source, R.id.drug_id_suggestions, "field 'mSuggestionsRecyclerView'", RecyclerView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    DrugIdentifierFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    target.mDrugSearchRecyclerView = null;
    target.mViewPager = null;
    target.mPlaceholderTextView = null;
    target.mImprintEditText = null;
    target.mSlidingTabView = null;
    target.mSearchToolBar = null;
    target.mSuggestionsLayout = null;
    target.mDrugMatchView = null;
    target.mSuggestionsTextView = null;
    target.mSuggestionsRecyclerView = null;
    ((TextView) editorView).setOnEditorActionListener(null);
    editorView = null;
  }
}
