/*
 * Binds SearchFragment's view fields to views found by id in its layout, and clears them again on
 * unbind. Binding fails with an exception naming the field if any view is missing or has another
 * type. unbind may run only once per binding.
 */
package com.valronor.elseviercp.ui.search;

import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.custom.ClearableEditText;

public class SearchFragment_ViewBinding implements Unbinder {
    /**
     * Holds the fragment between bind and unbind. A null value marks the binding as cleared.
     */
    private SearchFragment target;

    @UiThread
    public SearchFragment_ViewBinding(SearchFragment searchFragment, View view) {
        this.target = searchFragment;
        // findRequiredViewAsType throws IllegalStateException when the id is absent, using the
        // quoted field description in the message. Every listed id must therefore exist in the
        // view passed in.
        searchFragment.searchEditText = Utils.findRequiredViewAsType(view, R.id.search_search_view, "field 'searchEditText'", ClearableEditText.class);
        searchFragment.searchTabBarMonographButton = Utils.findRequiredViewAsType(view, R.id.search_tab_bar_monograph_button, "field 'searchTabBarMonographButton'", Button.class);
        searchFragment.searchTabBarClassificationButton = Utils.findRequiredViewAsType(view, R.id.search_tab_bar_classification_button, "field 'searchTabBarClassificationButton'", Button.class);
        searchFragment.searchTabBarProductButton = Utils.findRequiredViewAsType(view, R.id.search_tab_bar_product_button, "field 'searchTabBarProductButton'", Button.class);
        searchFragment.searchRecentSearchesTitleText = Utils.findRequiredViewAsType(view, R.id.search_recent_searches_title_text, "field 'searchRecentSearchesTitleText'", TextView.class);
        searchFragment.searchRecentSearchesTitle = Utils.findRequiredViewAsType(view, R.id.search_recent_searches_title, "field 'searchRecentSearchesTitle'", RelativeLayout.class);
        searchFragment.listviewEmptyTextview = Utils.findRequiredViewAsType(view, R.id.listview_empty_textview, "field 'listviewEmptyTextview'", TextView.class);
        searchFragment.searchListView = Utils.findRequiredViewAsType(view, R.id.search_list_view, "field 'searchListView'", ListView.class);
        searchFragment.buttonViewLastSession = Utils.findRequiredViewAsType(view, R.id.button_view_last_session, "field 'buttonViewLastSession'", FrameLayout.class);
        searchFragment.buttonViewLastSessionText = Utils.findRequiredViewAsType(view, R.id.button_view_last_session_text, "field 'buttonViewLastSessionText'", TextView.class);
    }

    @Override // butterknife.Unbinder
    @CallSuper
    public void unbind() {
        SearchFragment searchFragment = this.target;
        // target is null only after an earlier unbind, so a second call throws instead of silently
        // doing nothing.
        if (searchFragment == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        // Drops the fragment reference first, then nulls every bound field so the fragment no
        // longer holds views from this layout.
        this.target = null;
        searchFragment.searchEditText = null;
        searchFragment.searchTabBarMonographButton = null;
        searchFragment.searchTabBarClassificationButton = null;
        searchFragment.searchTabBarProductButton = null;
        searchFragment.searchRecentSearchesTitleText = null;
        searchFragment.searchRecentSearchesTitle = null;
        searchFragment.listviewEmptyTextview = null;
        searchFragment.searchListView = null;
        searchFragment.buttonViewLastSession = null;
        searchFragment.buttonViewLastSessionText = null;
    }
}
