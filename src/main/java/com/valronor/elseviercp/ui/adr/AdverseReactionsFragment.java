/*
 * Builds an adverse-reaction report from drugs the user picks. Typing in the search field runs
 * SearchTask, which returns up to 20 matching monographs as suggestions. Picking a suggestion adds
 * that drug to reportAdapter and reruns a count query through DatabaseQueryTask. onQueryResult
 * stores the row count in reactionCount, and refreshViews then shows one of three states: the
 * suggestion list, the builder list with its buttons, or the empty text. Sort and filter changes
 * reach onChanged and rerun the same query, and onViewReactionsClick passes the drug list on to
 * AdrReportFragment.
 */
package com.valronor.elseviercp.ui.adr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.MonographSearchListAdapter;
import com.valronor.elseviercp.adapter.ReportListAdapter;
import com.valronor.elseviercp.adapter.SortFilterAdapter;
import com.valronor.elseviercp.text.EditTextWatcher;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AdrQueryBuilder;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.ProgressHelper;
import com.valronor.elseviercp.util.SqlQueries;
import com.valronor.elseviercp.util.StringUtils;
import com.valronor.elseviercp.pojo.MonographSearchObject;
import com.valronor.elseviercp.pojo.adr.SortFilter;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.ui.base.TopLevelFragment;
import com.valronor.elseviercp.ui.custom.ClearableEditText;
import com.valronor.elseviercp.ui.custom.ListSwipeTouchListener;

import java.util.ArrayList;

/**
 * Receives query results through DatabaseQueryCallback (onQueryResult, isStale) and sort or filter
 * changes through SortFilterListener (onChanged); reportAdapter is given this fragment as its
 * listener in onAttach.
 */
public class AdverseReactionsFragment extends TopLevelFragment
        implements DatabaseQueryTask.DatabaseQueryCallback, SortFilterAdapter.SortFilterListener {

    public static final String className = AdverseReactionsFragment.class.getName();
    private MonographSearchListAdapter suggestionAdapter;
    /**
     * Holds the latest search so that the next keystroke, or a swipe removal, can cancel it before
     * it posts stale suggestions.
     */
    private SearchTask searchTask;

    /**
     * The view fields stay package-private so the binding class can assign them. They are set only
     * between onCreateView and onDestroyView, and are null outside that window.
     */
    ClearableEditText mSearchField;
    TextView mEmptyText;
    ExpandableListView mBuilder;
    ListView mSuggestions;
    FrameLayout mBuilderView;
    TextView mTextNoReactions;
    Button mBtnViewReactions;
    RelativeLayout mBuilderButtons;

    private ReportListAdapter reportAdapter;

    /**
     * At most one count query is kept; reloadReports and removeReactionAt cancel it before
     * anything new starts.
     */
    private DatabaseQueryTask queryTask;
    /**
     * Row count of the last report query, reset to 0 in onAttach; refreshViews uses it to choose
     * the button text.
     */
    private int reactionCount;
    /**
     * Number of swipe-to-delete toasts shown since the last attach; addDrug stops showing them
     * after 5.
     */
    private int swipeHintCount;
    private Unbinder unbinder;

    /**
     * Every text change cancels the running search first, so only the newest query can post
     * results. Non-empty text starts a new search; empty text drops the suggestions, so
     * refreshViews falls back to the builder list or the empty state. The watcher is attached in
     * onResume and removed in onPause.
     */
    private final EditTextWatcher searchWatcher = new EditTextWatcher(mSearchField, new EditTextWatcher.TextChangeCallback() {
        @Override
        public void onValueChanged(EditText editText, String query) {
            cancelTask(searchTask);
            query = StringUtils.escapeForSql(query);
            if (hasSearchText(query)) {
                startSearch(query);
            } else {
                suggestionAdapter = null;
                refreshViews();
            }
        }
    });

    /**
     * True for any non-empty string: "a" starts a search, "" clears the suggestions.
     */
    private static boolean hasSearchText(String query) {
        return query.length() >= 1;
    }

    /**
     * Returns false without starting a query when the report has no drugs. Otherwise it cancels
     * the previous count query and builds SQL from the current drugs, the selected sort and all
     * selected filters. The task runs on SERIAL_EXECUTOR, so queries run one after another, and
     * its result comes back to onQueryResult under id 0.
     */
    private boolean reloadReports() {
        if (!reportAdapter.hasMonographs()) {
            return false;
        }
        // cancel outstanding query
        cancelTask(queryTask);

        // start new task
        queryTask = new DatabaseQueryTask(this.getActivity(), 0, "MainDB.db", this);
        SortFilter sortFilter = SortFilter.getInstance(this.getActivity());
        String sql = AdrQueryBuilder.buildQuery(reportAdapter.getMonographs(), sortFilter.sortOptions.getSelected(), sortFilter.allFilterOptions.getSelected());
        queryTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, sql);

        // Logs how many drugs the report holds each time a count query starts.
        AnalyticsTracker.trackEvent(getActivity(), getString
                (R.string.ga_category_adr), getString(R.string.ga_adr_drugReportCount), Integer.toString
                (reportAdapter.getMonographs().size()), 0L);
        return true;
    }

    private boolean hasReactions() {
        return reactionCount > 0;
    }

    private boolean isReportEmpty() {
        return !reportAdapter.hasMonographs();
    }

    /**
     * Returns early once the view is gone, because the bound fields are null then. Suggestions win
     * whenever the adapter has rows; an empty result is handled like no search. Otherwise the
     * builder list shows while the report holds drugs, and the empty text shows when it holds
     * none.
     */
    private void refreshViews() {
        if (getView() == null) return;
        if (suggestionAdapter != null && suggestionAdapter.getCount() > 0) {
            mSuggestions.setAdapter(suggestionAdapter);
            suggestionAdapter.notifyDataSetChanged();
            showSuggestionList();
        } else {
            mSuggestions.setAdapter(null);
            if (isReportEmpty()) {
                showEmptyState();
            } else {
                // refresh and expand list
                reportAdapter.notifyDataSetChanged();
                showBuilderList();

                // The button text is the prefix plus the count plus a suffix: reactionCount 1 uses
                // the single suffix, and 3 uses the multiple suffix. A count of 0 shows the
                // no-reactions text instead.
                if (hasReactions()) {
                    // update button text
                    mBtnViewReactions.setText(getString(R.string.adr_view_reactions_prefix) + reactionCount +
                            (reactionCount == 1
                                    ? getActivity().getString(R.string.adr_view_single_reaction_suffix)
                                    : getActivity().getString(R.string.adr_view_multiple_reactions_suffix)));
                    AnalyticsTracker.trackEvent(getActivity(), getString
                            (R.string.ga_category_adr), getString(R.string.ga_adr_adverseReactionsReportCount),
                            Integer.toString(reactionCount), 0L);
                } else {
                    mBtnViewReactions.setText(getString(R.string.adr_no_reactions));
                }
            }
        }
    }

    /**
     * Reached only from the Yes button of the clear-all dialog; it empties the adapter and redraws
     * without running a query.
     */
    private void clearReport() {
        reportAdapter.clearMonographs(getActivity());
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr), getString(R.string
                .ga_adr_clearReport), null, 0L);
        refreshViews();
    }

    /**
     * Drops the suggestions before clearing the text, so the refresh goes straight back to the
     * builder or empty state.
     */
    private void clearSearchField() {
        suggestionAdapter = null;
        mSearchField.getText().clear();
        refreshViews();
    }

    @Override
    public void refreshActionBar() {
        this.updateActionBarSilently();
    }

    /**
     * Hides the whole builder frame and its buttons so that only the empty text shows.
     */
    public void showEmptyState() {
        mEmptyText.setVisibility(View.VISIBLE);
        mBuilderView.setVisibility(View.GONE);
        mBuilderButtons.setVisibility(View.GONE);
    }

    /**
     * Inside the builder frame, the builder list and the suggestion list are shown one at a time;
     * this state shows the builder list.
     */
    public void showBuilderList() {
        mEmptyText.setVisibility(View.GONE);
        mBuilderView.setVisibility(View.VISIBLE);
        mBuilder.setVisibility(View.VISIBLE);
        mSuggestions.setVisibility(View.GONE);
        mBuilderButtons.setVisibility(View.VISIBLE);
    }

    /**
     * Draws whatever state the adapter already holds, then focuses the search field, which brings
     * up the keyboard through onSearchFocusChange.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshViews();
        mSearchField.requestFocus();
    }

    /**
     * Creates a fresh report adapter on each attach, so the report starts empty, and resets the
     * reaction count and the toast counter.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        reportAdapter = new ReportListAdapter(activity, this, SortFilter.getInstance(getActivity()).hasFilters());
        reactionCount = 0;
        swipeHintCount = 0;
    }

    /**
     * Asks for confirmation first; only Yes clears the report, and No closes the dialog with no
     * change.
     */
    public void onClearAllClick() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.adr_clear_all_message)
                .setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        clearReport();
                    }
                })
                .setNegativeButton(R.string.button_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // do nothing
                    }
                })
                .show();
    }

    /**
     * Uses the superclass's view when it returns one and inflates adr_fragment otherwise. It keeps
     * the unbinder so onDestroyView can release the bindings.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.adr_fragment, container, false);
        }
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // After unbind the view fields are null; refreshViews then returns early and isStale drops
        // late query results.
        unbinder.unbind();
    }

    /**
     * A null event comes from a soft-keyboard action. Null events and key-down events are
     * consumed, and focus is cleared on Done, Enter or any null event, which hides the keyboard.
     * Key-up returns false: a hardware Enter clears focus on its down event, and its up event is
     * not consumed.
     */
    public boolean onEditorAction(int id, KeyEvent event) {
        if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
            // hide the keyboard
            if (id == EditorInfo.IME_ACTION_DONE || event == null || event.getKeyCode() == KeyEvent
                    .KEYCODE_ENTER) {
                mSearchField.clearFocus();
            }
            return true;
        }
        return false;
    }

    public void onLayoutClick() {
        mSearchField.clearFocus();
    }

    /**
     * Detaching the watcher here means text changes while paused start no searches.
     */
    @Override
    public void onPause() {
        super.onPause();
        // stop listening
        mSearchField.removeTextChangedListener(searchWatcher);
    }

    /**
     * Reruns the count query when drugs are present, since the sort or filters may have changed
     * while paused. The watcher is attached again only after that.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (!isReportEmpty()) {
            reloadReports();
        }
        // start listening
        mSearchField.addTextChangedListener(searchWatcher);
    }

    /**
     * Shows the soft keyboard when the field gains focus and hides it when focus is lost, so each
     * clearFocus call in this class also closes the keyboard.
     */
    public void onSearchFocusChange(boolean hasFocus) {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context
                .INPUT_METHOD_SERVICE);
        if (hasFocus) {
            inputMethodManager.showSoftInput(mSearchField.findFocus(), 0);
        } else {
            inputMethodManager.hideSoftInputFromWindow(mSearchField.getWindowToken(), 0);
        }
    }

    /**
     * Reads the picked item from the clicked list's adapter, adds it to the report, then clears
     * the search text and suggestions and drops focus.
     */
    public void onSuggestionClick(AdapterView<?> parent, int position) {
        // add this to the report
        MonographSearchObject object = (MonographSearchObject) parent.getAdapter().getItem(position);
        addDrug(object);

        // clear search text and results
        clearSearchField();
        mSearchField.clearFocus();
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr), getString(R.string
                .ga_adr_addDrug), object.Name, 0L);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Turns off keyboard word suggestions for drug-name entry.
        mSearchField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // implement scroll listener to hide keyboard
        final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                mSearchField.clearFocus();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int
                    totalItemCount) {
                // not used
            }
        };
        mSuggestions.setOnScrollListener(scrollListener);

        mEmptyText.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.roboto_light));
        mTextNoReactions.setTypeface(ResourcesCompat.getFont(getActivity(), R.font.roboto_light_italic));

        // The report adapter handles its own group and child clicks, and group 0 starts expanded.
        mBuilder.setAdapter(reportAdapter);
        mBuilder.expandGroup(0);
        mBuilder.setOnChildClickListener(reportAdapter);
        mBuilder.setOnGroupClickListener(reportAdapter);
        // Only monograph rows can be swiped. Removed positions arrive in reverse sorted order, so
        // removing the highest index first keeps the lower indices valid.
        ListSwipeTouchListener swipeTouchListener = new ListSwipeTouchListener(mBuilder, new ListSwipeTouchListener.SwipeCallbacks() {
            @Override
            public boolean canSwipe(int position) {
                return isMonographChild(position);
            }

            @Override
            public void onSwipe(ListView listView, int[] reverseSortedPositions) {
                for (int position : reverseSortedPositions) {
                    removeReactionAt(position);
                }
            }
        });
        mBuilder.setOnTouchListener(swipeTouchListener);
        // A list holds one scroll listener: this one hides the keyboard and pauses swiping.
        final AbsListView.OnScrollListener swipeScrollListener = swipeTouchListener.getScrollListener();
        // onScroll goes only to the swipe listener, because the keyboard listener ignores it.
        mBuilder.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                swipeScrollListener.onScrollStateChanged(view, scrollState);
                scrollListener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                swipeScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    /**
     * Sends the current drug list as a Serializable under "BUNDLED_MONOGRAPHS_KEY" and opens
     * AdrReportFragment through the navigator.
     */
    public void onViewReactionsClick() {
        Bundle args = new Bundle();
        args.putSerializable("BUNDLED_MONOGRAPHS_KEY", reportAdapter.getMonographs());
        navigator.selectItemWithArgs(AdrReportFragment.TAG, true, args);
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr), getString(R.string
                .ga_adr_performSearch), null, 0L);
    }

    public void showSuggestionList() {
        mEmptyText.setVisibility(View.GONE);
        mBuilderView.setVisibility(View.VISIBLE);
        mBuilder.setVisibility(View.GONE);
        mSuggestions.setVisibility(View.VISIBLE);
        mBuilderButtons.setVisibility(View.GONE);
    }

    /**
     * A new task is created for each query; the field keeps it so it can be cancelled later.
     */
    private void startSearch(String query) {
        searchTask = new SearchTask(getContext(), query);
        searchTask.execute();
    }

    /**
     * Converts the flat list position to a packed position, so group headers and non-monograph
     * children return false. It also clears the search focus whenever a swipe is checked.
     */
    private boolean isMonographChild(int position) {
        long packedPosition = mBuilder.getExpandableListPosition(position);
        mSearchField.clearFocus();
        if (ExpandableListView.getPackedPositionType(packedPosition) != ExpandableListView
                .PACKED_POSITION_TYPE_CHILD) {
            return false;
        }
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        Object child = mBuilder.getExpandableListAdapter().getChild(groupPosition, childPosition);

        return MonographSearchObject.class.isInstance(child);//check if child is monograph
    }

    /**
     * Cancels both tasks before removing, so neither one redraws during the removal. The cast
     * assumes canSwipe accepted this position.
     */
    private void removeReactionAt(int position) {
        long packedPosition = mBuilder.getExpandableListPosition(position);

        // cancel async tasks
        cancelTask(queryTask);
        cancelTask(searchTask);

        // remove the item
        int groupPosition = ExpandableListView.getPackedPositionGroup(packedPosition);
        int childPosition = ExpandableListView.getPackedPositionChild(packedPosition);
        MonographSearchObject object = (MonographSearchObject) mBuilder.getExpandableListAdapter()
                .getChild(groupPosition, childPosition);
        removeDrug(object);
    }

    /**
     * Reruns the report, then logs analytics. The default state, sort "Frequency of Reaction" with
     * no filters, logs one reset event. Any other state logs the sort and then one event for each
     * selected filter, tagged by its type.
     */
    @Override
    public void onChanged() {
        // rerun the report with the new sort and filters
        reloadReports();
        // log GA events
        SortFilter sortFilter = SortFilter.getInstance(this.getActivity());
        if (sortFilter.sortOptions.getSelected().getQueryParameter().equals("Frequency of Reaction")
                &&
                sortFilter.allFilterOptions.getSelected().size() == 0) {
            AnalyticsTracker.trackEvent(getActivity(), getString
                    (R.string.ga_category_adr), getString(R.string.ga_adr_resetDefaultFiltering), "", 0L);
        } else {
            AnalyticsTracker.trackEvent(getActivity(), getString
                    (R.string.ga_category_adr), getString(R.string.ga_adr_changeDefaultSort), sortFilter.sortOptions
                    .getSelected().getQueryParameter(), 0L);

            for (int i = 0; i < sortFilter.allFilterOptions.getSelected().size(); i++) {
                SortFilter.BaseSortFilterOption object = sortFilter
                        .allFilterOptions.getSelected().get(i);
                if (object instanceof SortFilter.FilterIncidenceSortFilterOption) {
                    AnalyticsTracker.trackEvent(getActivity(), getString
                            (R.string.ga_category_adr), getString(R.string.ga_adr_changeDefaultFiltering),
                            "Incidence - " + object.getQueryParameter(), 0L);
                } else if (object instanceof SortFilter.FilterSeveritySortFilterOption) {
                    // Severity parameters "1", "2" and "3" are logged as Mild, Moderate and
                    // Severe; any other value logs nothing.
                    if ((object.getQueryParameter()).equals("1")) {
                        AnalyticsTracker.trackEvent(getActivity(), getString
                                (R.string.ga_category_adr), getString(R.string.ga_adr_changeDefaultFiltering),
                                "Severity - Mild ", 0L);
                    } else if ((object.getQueryParameter()).equals("2")) {
                        AnalyticsTracker.trackEvent(getActivity(), getString
                                (R.string.ga_category_adr), getString(R.string.ga_adr_changeDefaultFiltering),
                                "Severity - Moderate", 0L);
                    } else if ((object.getQueryParameter()).equals("3")) {
                        AnalyticsTracker.trackEvent(getActivity(), getString
                                (R.string.ga_category_adr), getString(R.string.ga_adr_changeDefaultFiltering),
                                "Severity - Severe", 0L);
                    }

                } else if (object instanceof SortFilter.FilterOnsetSortFilterOption) {
                    AnalyticsTracker.trackEvent(getActivity(), getString
                            (R.string.ga_category_adr), getString(R.string.ga_adr_changeDefaultFiltering),
                            "Onset - " + object.getQueryParameter(), 0L);
                }
            }
        }
    }

    @Override
    protected void configureActionBar(ActionBar actionBar) {
        super.configureActionBar(actionBar);
        ActionBarStyler.setTitleResource(actionBar, R.string.adverse_reaction_report_title);
        ActionBarStyler.applyOrangeStyle(actionBar);
    }

    /**
     * Only the row count is used, and the cursor is closed at once. The builder list shows only
     * while no suggestions are up and the report still holds drugs.
     */
    @Override
    public void onQueryResult(int id, Cursor result) {
        // The id is not checked, because this fragment only ever issues id 0.
        reactionCount = result.getCount();

        result.close();
        refreshViews();
        if (suggestionAdapter == null && !isReportEmpty()) {
            showBuilderList();
        }
    }

    /**
     * Adds the drug and reruns the count; the redraw happens when the result arrives. The swipe
     * hint shows on the first five adds after attach, and the sixth add shows none.
     */
    private void addDrug(MonographSearchObject object) {
        reportAdapter.addMonograph(object);
        reloadReports();
        if (swipeHintCount < 5) {
            swipeHintCount++;
            Toast.makeText(getActivity(), R.string.adr_swipe_to_delete_instruction, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Redraws right away, so removing the last drug shows the empty state without waiting. The
     * reload is skipped when the report is empty, since reloadReports would start no query then.
     */
    private void removeDrug(MonographSearchObject object) {
        reportAdapter.removeMonograph(object);
        AnalyticsTracker.trackEvent(getActivity(), getString(R.string.ga_category_adr), getString(R.string
                .ga_adr_deleteDrugs), object.Name, 0L);
        refreshViews();
        if (isReportEmpty()) return;
        reloadReports();
    }

    /**
     * Ignores null tasks and tasks that have already finished. cancel(true) lets a running
     * background thread be interrupted.
     */
    private void cancelTask(AsyncTask task) {
        if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
            task.cancel(true);
        }
    }

    /**
     * A count that arrives after onDestroyView is dropped: the bound views are gone by then.
     */
    @Override
    public boolean isStale() {
        return getView() == null;
    }

    /**
     * Inner class, so onPostExecute can set suggestionAdapter and redraw on the UI thread.
     */
    private class SearchTask extends AsyncTask<Void, Void, ArrayList<MonographSearchObject>> {
        private final Context context;
        private final String query;

        public SearchTask(Context context, String query) {
            this.context = context;
            this.query = query;
        }

        @Override
        protected ArrayList<MonographSearchObject> doInBackground(Void... voids) {
            SQLiteDatabase database = DatabaseManager.getDatabase(context, "MainDB.db");
            // Checks for cancellation after the database is opened, so a search cancelled by the
            // next keystroke skips its query.
            if (isCancelled()) { return null; }

            // Matches names that contain the text and are in the Monograph table, orders them by
            // the relevance expression and then by name, and returns at most 20 rows. For example,
            // "asp" matches any name that contains "asp".
            String sql = "SELECT * from MonographSearch WHERE Name LIKE '%" + query +
                    "%' and TableName='Monograph' ORDER BY " + SqlQueries.matchRelevanceSql("Name", query) +
                    ", Name ASC LIMIT 20;";
            Cursor c = database.rawQuery(sql, null);

            // Sized from the cursor's row count so the list does not grow while it fills.
            ArrayList<MonographSearchObject> objects = new ArrayList<>(c.getCount());
            while (c.moveToNext()) {
                objects.add(new MonographSearchObject(c));
            }
            c.close();
            return objects;
        }

        /**
         * A cancelled task gets onCancelled instead of onPostExecute, so the progress bar shown in
         * onPreExecute is hidden here.
         */
        @Override
        protected void onCancelled() {
            ProgressHelper.hideProgressBar(context);
        }

        @Override
        protected void onPreExecute() {
            ProgressHelper.showProgressBar(context);
        }

        @Override
        protected void onPostExecute(ArrayList<MonographSearchObject> results) {
            // A new adapter replaces the old one on each result, and it keeps the query it was
            // built for.
            suggestionAdapter = new MonographSearchListAdapter(context, 0, results);
            suggestionAdapter.setQuery(query);
            refreshViews();
            ProgressHelper.hideProgressBar(context);
        }
    }
}
