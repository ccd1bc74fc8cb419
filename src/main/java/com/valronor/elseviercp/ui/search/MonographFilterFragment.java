/*
 * Lets the user edit the monograph search filters on a copy of the results fragment's settings,
 * and writes the copy back only on apply. When its view is created, it reads the target fragment's
 * filterItems and filterType and deep-copies the items into mFilterItems. It binds that copy to a
 * list through FilterAdapter, which draws checkable rows as coloured checkbox rows and other rows
 * as plain headings. Taps in onItemClick flip or select items in the copy. Apply stores the copy
 * and type on the target, logs an analytics event and goes back; Cancel logs the same event with
 * the target's unchanged filters, goes back and drops the copy.
 */
package com.valronor.elseviercp.ui.search;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.search.MonographSearchResultsFragment.FilterItem;
import com.valronor.elseviercp.ui.search.MonographSearchResultsFragment.FilterType;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller for the Monograph Filter screen.
 */
public class MonographFilterFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Age filter chosen by the radio rows; it is read from the target in onCreateView and changed
     * by taps on positions 6 to 8.
     */
    private FilterType mFilterType;
    /**
     * Working copy of the target's filter items, with indexes in the order the results fragment
     * builds them: 0 and 5 are headings, 1 to 4 are group checkboxes, and 6 to 8 are age radios.
     */
    private ArrayList<FilterItem> mFilterItems;
    private FilterAdapter mAdapter;

    @Override
    public boolean hidesActionBar() {
        return true;
    }

    /**
     * Draws each FilterItem row; the resource id passed to super is unused, because getView
     * inflates its own layout for every row.
     */
    private class FilterAdapter extends ArrayAdapter<FilterItem> {

        Context context;

        public FilterAdapter(Context context, int resource, List<FilterItem> items) {
            super(context, resource, items);
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            FilterItem item = getItem(position);
            View v;
            if (item.checkable) {
                v = vi.inflate(R.layout.checkable_item, null);
                TextView tv = (TextView) v.findViewById(R.id.checkable_item_textview);
                tv.setText(item.label);
                // Checked rows get orange text and unchecked rows dark gray, and the checkbox
                // mirrors checked, so notifyDataSetChanged after a tap restyles the row.
                if (item.checked) {
                    tv.setTextColor(context.getResources().getColor(R.color.els_orange));
                }
                else {
                    tv.setTextColor(context.getResources().getColor(R.color.dark_gray3));
                }
                
                CheckBox checkbox = (CheckBox) v.findViewById(R.id.checkable_item_checkbox);
                checkbox.setChecked(item.checked);
            }
            else {
                // Items that are not checkable (the headings) use a text-only layout with no
                // checkbox.
                v = vi.inflate(R.layout.search_results_monograph_filter_description, null);
                TextView tv = (TextView) v.findViewById(R.id.search_results_monograph_filter_description);
                tv.setText(item.label);
            }

            return v;
        }
    }

    private void bindAdapter(ListView topicList) {
        // The first binding wraps mFilterItems itself, so edits made in onItemClick reach the list
        // when notifyDataSetChanged runs.
        if (mAdapter == null) { 
            mAdapter = new FilterAdapter(getActivity(), 0, mFilterItems);
        }
        else {
            mAdapter.clear();
            mAdapter.addAll(mFilterItems);
        }
        topicList.setAdapter(mAdapter);
    }
    
    private void applyFilters() {
        Fragment targetFragment = getTargetFragment();
        if (targetFragment instanceof MonographSearchResultsFragment) {
            MonographSearchResultsFragment resultsFragment = (MonographSearchResultsFragment) targetFragment;
            // Replaces the target's list with this copy before going back, so the target's next
            // search in onResume reads the new filters, and getFilterDescription below already
            // reports the applied values.
            resultsFragment.filterItems = mFilterItems;
            resultsFragment.filterType = mFilterType; 
            
            HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
            eventBuilder.setCategory(getString(R.string.ga_category_appNavSelect))
            .setAction(getString(R.string.ga_action_applySearchFilters))
            .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchFilterOutList), resultsFragment.getFilterDescription());
            AnalyticsTracker.sendEvent(getActivity(), eventBuilder);
        }
        // The target link is cleared before leaving, so this screen no longer points at the
        // results fragment.
        setTargetFragment(null, -1);
        onBackPressed();
    }
    
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        // Cancel leaves the target's filters untouched; the event reports the target's current
        // description, and the edited copy is dropped.
        case R.id.search_results_monograph_cancel_filter:
            // Tracking
            Fragment targetFragment = getTargetFragment();
            if (targetFragment instanceof MonographSearchResultsFragment) {
                MonographSearchResultsFragment resultsFragment = (MonographSearchResultsFragment) targetFragment;
                HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
                eventBuilder.setCategory(getString(R.string.ga_category_appNavSelect))
                .setAction(getString(R.string.ga_action_applySearchFilters))
                .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchFilterOutList), resultsFragment.getFilterDescription());
                AnalyticsTracker.sendEvent(getActivity(), eventBuilder);
            }
            setTargetFragment(null, -1);
            onBackPressed();
            break;
        case R.id.search_results_monograph_apply_filter:
            applyFilters();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            v = inflater.inflate(R.layout.search_results_monograph_filter_fragment, container, false);
        }

        Fragment targetFragment = getTargetFragment();
        // Only a MonographSearchResultsFragment target supplies filters; each item is copied
        // through FilterItem's copy constructor, so toggles here do not change the target until
        // apply.
        if (targetFragment instanceof MonographSearchResultsFragment) {
            mFilterItems = new ArrayList<FilterItem>();
            MonographSearchResultsFragment resultsFragment = (MonographSearchResultsFragment) targetFragment;
            for (FilterItem f : resultsFragment.filterItems) {
                mFilterItems.add(new FilterItem(f));                
            }
            mFilterType = resultsFragment.filterType;
        }
        
        ListView filtersList = (ListView) v.findViewById(R.id.monograph_search_results_filters_list_view);
        filtersList.setOnItemClickListener(this);

        ((TextView) v.findViewById(R.id.search_results_monograph_cancel_filter)).setOnClickListener(this);
        ((TextView) v.findViewById(R.id.search_results_monograph_apply_filter)).setOnClickListener(this);

        bindAdapter(filtersList);

        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long itemId) {

        // Positions past the end of the working list are ignored.
        if (position < mFilterItems.size()) {
            FilterItem item = mFilterItems.get(position);
            if (!item.checkable) {
                // Unselectable filter item
                return;
            }
            // Positions 1 to 4 toggle on their own; the headings at 0 and 5 have already returned
            // above.
            if (position < 6) { // Checkbox item
                item.checked = !item.checked;
            }
            else {              // Radio button item
                // Radio behaviour: for a tap on 7, items 6 and 8 become unchecked, 7 becomes
                // checked, and filterType becomes FILTER_TYPE_ADULT.
                for (int i = 6; i < mFilterItems.size(); i++) {
                    mFilterItems.get(i).checked = (i == position);
                }
                switch (position) {
                case 6:         // View All
                    mFilterType = FilterType.FILTER_TYPE_ALL;
                    break;
                case 7:         // Adults Only
                    mFilterType = FilterType.FILTER_TYPE_ADULT;
                    break;
                case 8:         // Pediatrics Only
                    mFilterType = FilterType.FILTER_TYPE_PEDIATRIC;
                    break;
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Logs a screen view each time the screen resumes.
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_SearchFilters));
    }
}
