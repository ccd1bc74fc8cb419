/*
 * Runs a text search over the MonographSearch table and shows matches in an expandable list
 * grouped as monographs, indications, contraindications and adverse reactions. onCreateView reads
 * SEARCH_TYPE and QUERY_TEXT from the arguments and builds the default filterItems once. Every
 * onResume starts a SearchTask, which queries on a background thread and hands a group cursor plus
 * per-group cursors to showResults. filterType and filterItems are public because
 * MonographFilterFragment, opened from the options menu with this fragment as its target, reads
 * and replaces them, and the next onResume searches again with the new values. onPause cancels a
 * running search, and onCancelled then closes that search's cursors.
 */
package com.valronor.elseviercp.ui.search;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.CursorGroupAdapter;
import com.valronor.elseviercp.adapter.MonographSearchAdapter;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.MonographSearchObject;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.ProgressHelper;
import com.valronor.elseviercp.util.SearchHelper;
import com.valronor.elseviercp.util.SqlQueries;
import com.devspark.robototextview.RobotoTypefaces;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Controller for the results of a Monograph search.
 */
public class MonographSearchResultsFragment extends BaseFragment implements DatabaseQueryCallback {

    /**
     * Age restriction on monograph rows: ADULT adds MonographType=0 to the monograph query,
     * PEDIATRIC adds MonographType=1, and ALL adds neither.
     */
    static public enum FilterType { FILTER_TYPE_ALL, FILTER_TYPE_ADULT, FILTER_TYPE_PEDIATRIC };
    
    /**
     * One row of the filter screen: label is the text shown, checked is the user's choice, and
     * checkable false marks a heading that ignores taps.
     */
    static public class FilterItem {
        public String label;
        public boolean checked;
        public boolean checkable;
        public FilterItem(String label, boolean checked, boolean checkable) {
            this.label = label;
            this.checked = checked;
            this.checkable = checkable;
        }
        /**
         * Copies the three fields, which lets the filter screen edit its items without changing
         * this fragment's list.
         */
        public FilterItem(FilterItem f) {
            this.label = f.label;
            this.checked = f.checked;
            this.checkable = f.checkable;
        }
    }
    
    public static final String className = MonographSearchResultsFragment.class
            .getName();

    /**
     * Read from the arguments; only the value 0 starts a search in startSearch.
     */
    int searchType;
    String queryText;

    MonographSearchAdapter adapter;
    ExpandableListView resultsList;
    ArrayList<ArrayList<MonographSearchObject>> groupedResults;
    SearchTask searchTask;
    
    /**
     * The default covers all ages; its matching radio, View All at index 6, starts checked.
     */
    public FilterType filterType = FilterType.FILTER_TYPE_ALL;
    /**
     * Built once in onCreateView and possibly replaced by the filter screen; SearchTask and
     * getFilterDescription treat indexes 1 to 4 as the switches for the four result groups.
     */
    public ArrayList<FilterItem> filterItems;

    private void startSearch() {
        // Each call creates a new SearchTask that replaces the previous one; any other searchType
        // starts nothing and leaves the list as it is.
        switch (searchType) {
        case 0:
            searchTask = new SearchTask(getActivity(), queryText);
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            break;
        }
    }

    /**
     * Receives the row fetched by the DatabaseQueryTask started when a monograph row is tapped,
     * and opens that monograph.
     */
    @Override
    public void onQueryResult(int queryId, Cursor result) {
        // Open the monograph document
        SearchHelper.openMonograph(this, result);
    }

    /**
     * Runs four queries off the main thread and then builds the group list; the fields filled in
     * doInBackground are read in onPostExecute or onCancelled on the main thread.
     */
    private class SearchTask extends AsyncTask<Void, Void, Void> {

        private Context context;
        private String query;
        /**
         * Maps each group title to its cursor; it stays null when the queries fail before it is
         * created, and then onPostExecute shows nothing.
         */
        private HashMap<String, Cursor> resultsByGroup;
        /**
         * Group rows with the columns _id and group_title, in display order.
         */
        private MatrixCursor resultCursor;

        public SearchTask(Context context, String query) {
            this.context = context;
            this.query = query;
        }

        @Override
        protected Void doInBackground(Void... params) {
            SQLiteDatabase databaseReference = DatabaseManager.getDatabase(context,
                    "MainDB.db");
            Cursor monographNames = null;
            Cursor adverseReactionsNames = null;
            Cursor indicationsNames = null;
            Cursor contraindicationsNames = null;
            
            // The search text is bound as an argument of the LIKE clause
            String[] likeArgs = new String[] {"%" + query + "%"};
            String monographNameQuery;
            // Only the monograph query depends on filterType; the three term queries below select
            // purely by TableName.
            switch (filterType) {
            case FILTER_TYPE_ADULT:
                monographNameQuery = "SELECT rowid _id, * from MonographSearch WHERE Name LIKE ?"
                        + " and TableName='Monograph' and MonographType=0" + " ORDER BY "
                        + SqlQueries.matchRelevanceSql("Name", query) + ", Name ASC;";
                break;
            case FILTER_TYPE_PEDIATRIC:
                monographNameQuery = "SELECT rowid _id, * from MonographSearch WHERE Name LIKE ?"
                        + " and TableName='Monograph' and MonographType=1" + " ORDER BY "
                        + SqlQueries.matchRelevanceSql("Name", query) + ", Name ASC;";
                break;
            default:
                monographNameQuery = "SELECT rowid _id, * from MonographSearch WHERE Name LIKE ?"
                        + " and TableName='Monograph'" + " ORDER BY "
                        + SqlQueries.matchRelevanceSql("Name", query) + ", Name ASC;";
                break;
            }
            // Like the monograph query, each term query orders first by
            // SqlQueries.matchRelevanceSql on Name and breaks ties alphabetically by Name, and all
            // four share the same bound pattern, which matches the text anywhere in Name.
            String adverseReactionNameQuery = "SELECT rowid _id, * from MonographSearch"
                    + " WHERE Name LIKE ?" + " and TableName='GsTermAdve'" + " ORDER BY "
                    + SqlQueries.matchRelevanceSql("Name", query) + ", Name ASC;";
            String contraindicationsNameQuery = "SELECT rowid _id, * from MonographSearch"
                    + " WHERE Name LIKE ?" + " and TableName='GsTermCont'" + " ORDER BY "
                    + SqlQueries.matchRelevanceSql("Name", query) + ", Name ASC;";
            String indicationsNameQuery = "SELECT rowid _id, * from MonographSearch"
                    + " WHERE Name LIKE ?" + " and TableName='GsTermIndi'" + " ORDER BY "
                    + SqlQueries.matchRelevanceSql("Name", query) + ", Name ASC;";
            // Any SQLiteException raised here is swallowed; when it comes from rawQuery,
            // resultsByGroup is still null and the previous results stay on screen.
            try {
                monographNames = databaseReference.rawQuery(
                        monographNameQuery, likeArgs);
                adverseReactionsNames = databaseReference.rawQuery(
                        adverseReactionNameQuery, likeArgs);
                contraindicationsNames = databaseReference.rawQuery(
                        contraindicationsNameQuery, likeArgs);
                indicationsNames = databaseReference.rawQuery(
                        indicationsNameQuery, likeArgs);

                resultsByGroup = new HashMap<String, Cursor>();
                String[] columns = new String[] {"_id", "group_title"};
                resultCursor = new MatrixCursor(columns);
                
                // Group ids count up from 1, but only for groups that are added, in the fixed
                // order monographs, indications, contraindications, adverse reactions. Example:
                // with no monograph matches and all boxes checked, indications gets _id 1,
                // contraindications 2 and adverse reactions 3.
                int matrixIndex = 1;
                // A group is shown only if it has rows and its filter box is checked: index 1 is
                // Monographs, 2 Indications, 3 Contraindications and 4 Adverse reactions, matching
                // the list built in onCreateView.
                if (monographNames.getCount() > 0 && filterItems.get(1).checked) {
                    resultCursor.addRow(new Object[] {matrixIndex++, getString(R.string.monograph_group_monographs)});
                    resultsByGroup.put(getString(R.string.monograph_group_monographs), monographNames);
                }
                if (indicationsNames.getCount() > 0 && filterItems.get(2).checked) {
                    resultCursor.addRow(new Object[] {matrixIndex++, getString(R.string.monograph_group_indications)});
                    resultsByGroup.put(getString(R.string.monograph_group_indications), indicationsNames);
                }
                if (contraindicationsNames.getCount() > 0 && filterItems.get(3).checked) {
                    resultCursor.addRow(new Object[] {matrixIndex++, getString(R.string.monograph_group_contraindications)});
                    resultsByGroup.put(getString(R.string.monograph_group_contraindications), contraindicationsNames);
                }
                if (adverseReactionsNames.getCount() > 0 && filterItems.get(4).checked) {
                    resultCursor.addRow(new Object[] {matrixIndex++, getString(R.string.monograph_group_adversereactions)});
                    resultsByGroup.put(getString(R.string.monograph_group_adversereactions), adverseReactionsNames);
                }
                // A cursor left out of the groups is not shown, so it is closed here.
                for (Cursor names : new Cursor[] {monographNames, indicationsNames, contraindicationsNames, adverseReactionsNames}) {
                    if (!resultsByGroup.containsValue(names)) names.close();
                }
            } catch (SQLiteException e) {
                // Ignore query failures
            }
            return null;
        }
        
        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute after cancel(true) in onPause, so the progress bar is
            // hidden here as well.
            ProgressHelper.hideProgressBar(context);
            // The groups of a cancelled search are never shown.
            if (resultsByGroup != null) {
                for (Cursor cursor : resultsByGroup.values()) cursor.close();
            }
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            ProgressHelper.showProgressBar(context);
        }

        @Override
        public void onPostExecute(Void result) {
            ProgressHelper.hideProgressBar(context);
            // Null means the queries failed before grouping, so the previous results stay on
            // screen.
            if (resultsByGroup != null) {
                showResults(resultCursor, resultsByGroup);
            }
        }
    }
    
    /**
     * Builds a comma-terminated list for analytics: the age label first, then a label for each
     * checked group box in order 1 to 4. Example: FILTER_TYPE_ALL with boxes 1 and 3 checked gives
     * the both label, the monograph label and the contraindication label, each followed by a
     * comma, the last one included.
     */
    public String getFilterDescription() {
        StringBuilder description = new StringBuilder();
        switch (filterType) {
        case FILTER_TYPE_ADULT:
            description.append(getString(R.string.ga_dimension_searchFilterOutList_adultOnly));
            description.append(",");
            break;
        case FILTER_TYPE_ALL:
            description.append(getString(R.string.ga_dimension_searchFilterOutList_both));
            description.append(",");
            break;
        case FILTER_TYPE_PEDIATRIC:
            description.append(getString(R.string.ga_dimension_searchFilterOutList_pediatricOnly));
            description.append(",");
            break;
        }
        if (filterItems.get(1).checked) {
            description.append(getString(R.string.ga_dimension_monographSubType_monograph));
            description.append(",");
        }
        if (filterItems.get(2).checked) {
            description.append(getString(R.string.ga_dimension_monographSubType_indication));
            description.append(",");
        }
        if (filterItems.get(3).checked) {
            description.append(getString(R.string.ga_dimension_monographSubType_contraindication));
            description.append(",");
        }
        if (filterItems.get(4).checked) {
            description.append(getString(R.string.ga_dimension_monographSubType_adverseReaction));
            description.append(",");
        }
        return description.toString();
    }
        
    /**
     * Called on the main thread from onPostExecute; groupCursor lists the shown groups, and groups
     * maps each group title to its rows.
     */
    public void showResults(Cursor groupCursor, HashMap<String, Cursor> groups) {
        // Tracking
        int count = 0;
        // The event value is the total row count across the shown groups; for example, 3
        // monographs plus 2 indications gives 5.
        for (Cursor cursor : groups.values()) {
            count += cursor.getCount();
        }
        HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
        eventBuilder.setAction(getString(R.string.ga_action_performSearch))
        .setLabel(getString(R.string.ga_label_monograph))
        .setValue(count)
        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod), getString(R.string.ga_dimension_searchMethod_typeAhead))
        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), queryText)
        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchFilterOutList), getFilterDescription());
        AnalyticsTracker.sendEvent(getActivity(), eventBuilder);
        
        // Populate the listView list from search results; the earlier search's cursors are closed
        if (adapter != null) {
            adapter.changeCursor(null);
        }
        // A new adapter and new listeners are set up on every search, rather than swapping cursors
        // into the old adapter.
        adapter = new MonographSearchAdapter(groupCursor, groups, getActivity());
        resultsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                    int groupPosition, long id) {
                // Returning true consumes group clicks, so groups cannot be collapsed; with the
                // expandGroup loop below, every group stays open.
                return true;
            }
        });
        // Inside the listener, this refers to the listener, so the fragment is captured here for
        // use as the DatabaseQueryTask callback.
        final MonographSearchResultsFragment fragment = this;
        resultsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int group,
                    int child, long id) {
                // If the Show More expandable list item is clicked.
                if (CursorGroupAdapter.groupLoaderId == v.getId()) {
                    // The Show More row is recognised by its view id; the group's child limit is
                    // lifted and the list is redrawn.
                    MonographSearchAdapter adapter = (MonographSearchAdapter) parent.getExpandableListAdapter();
                    adapter.disableChildLimit(group);
                    adapter.notifyDataSetChanged(false);
                    
                    Cursor cursor = adapter.getChild(group, child);
                    // The tapped row's TableName picks the analytics subtype; a table outside
                    // these four leaves the subtype empty.
                    String tableName = cursor.getString(cursor.getColumnIndex("TableName"));
                    String subtype = "";
                    if (tableName.equals("Monograph")) {
                        subtype = getString(R.string.ga_dimension_monographSubType_monograph);
                    }
                    else if (tableName.equals("GsTermAdve")) {
                        subtype = getString(R.string.ga_dimension_monographSubType_adverseReaction);
                    }
                    else if (tableName.equals("GsTermCont")) {
                        subtype = getString(R.string.ga_dimension_monographSubType_contraindication);
                    }
                    else if (tableName.equals("GsTermIndi")) {
                        subtype = getString(R.string.ga_dimension_monographSubType_indication);
                    }
                    HitBuilders.EventBuilder eventBuilder = AnalyticsTracker.newEventBuilder();
                    eventBuilder.setAction(getString(R.string.ga_action_moreResults))
                    .setLabel(getString(R.string.ga_label_monograph))
                    .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographSubtype), subtype)
                    .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), queryText)
                    .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchFilterOutList), getFilterDescription());
                    AnalyticsTracker.sendEvent(getActivity(), eventBuilder);
                    
                    return true;
                } else {
                    Cursor c = ((MonographSearchAdapter) parent.getExpandableListAdapter())
                            .getChild(group, child);
                    if (c.getString(c.getColumnIndex("TableName")).equals(
                            "Monograph")) {
                        // Open the monograph
                        String query = "SELECT rowid _id, * FROM Monograph WHERE CpNum = ";
                        // Monograph rows load the full monograph by CpNum and MonographType
                        // through a DatabaseQueryTask with query id 0; the result arrives in
                        // onQueryResult.
                        DatabaseQueryTask task = new DatabaseQueryTask(getActivity(), 
                                0, 
                                "MainDB.db", 
                                fragment);
                        query += c.getString(c.getColumnIndex("CpNum")) + 
                                " AND MonographType = " + c.getString(c.getColumnIndex("MonographType")) + ";";
                        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
                    } 
                    // Else, open MonographResultsFragment for the selected term
                    else {
                        // Term rows (indications, contraindications, adverse reactions) pass Name,
                        // TableName and GsTermId to MonographResultsFragment under the key
                        // MonographSearchObjectKey.
                        MonographSearchObject result = new MonographSearchObject();
                        result.Name = c.getString(c.getColumnIndex("Name"));
                        result.TableName = c.getString(c.getColumnIndex("TableName"));
                        result.GsTermId = c.getString(c.getColumnIndex("GsTermId"));
                        
                        Bundle b = new Bundle();
                        b.putSerializable("MonographSearchObjectKey", result);
                        navigator.selectItemWithArgs(MonographResultsFragment.TAG, true, b);
                    }

                    // Ordinary rows return false and leave the click unconsumed, while the Show
                    // More row returns true.
                    return false;
                }
            }
        });
        resultsList.setAdapter(adapter);

        // Show all results expanded
        for (int groupIndex = 0; groupIndex < adapter.getGroupCount(); groupIndex++) {
            // Expansion must follow setAdapter, since getGroupCount comes from the new adapter.
            resultsList.expandGroup(groupIndex);
        }

        // Set title text prefix
        TextView title = (TextView) getView().findViewById(
                R.id.search_results_list_title_textview);
        // An empty map means nothing matched or every group was filtered out; the query is then
        // shown in quotes after the no-results prefix.
        if (groups.isEmpty()) {
            SearchHelper.setSpannedText(title,
                    getString(R.string.no_results_found_for_prefix),
                    RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT,
                    "'" + queryText + "'",
                    RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR);
        } else {
            SearchHelper.setSpannedText(title,
                    getString(R.string.results_for_prefix),
                    RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT,
                    queryText,
                    RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR);
        }
    }

    @Override
    public boolean isStale() {
        // True once the fragment is no longer attached to an activity.
        return getActivity() == null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // After the clear, the lookup finds nothing, so the menu is inflated afresh each time.
        menu.clear();
        if (menu.findItem(R.id.action_filter_monograph_results) == null) {
            inflater.inflate(R.menu.search_results_monograph_fragment_menu,
                    menu);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // When super returns a view, that view is used as is and none of the setup below runs.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v == null) {
            // Initialize the filterItems
            if (filterItems == null) {
                // Created only if absent, so filters set by the filter screen survive a new view.
                // The order fixes the indexes other code relies on: 0 heading, 1 to 4 group boxes
                // all checked, 5 heading, 6 View All checked to match FILTER_TYPE_ALL, 7 adults, 8
                // pediatrics.
                filterItems = new ArrayList<FilterItem>()
                {
                    {
                        add(new FilterItem(getString(R.string.monographs_filter_instructions_group), false, false));
                        add(new FilterItem(getString(R.string.monographs_title), true, true));
                        add(new FilterItem(getString(R.string.monograph_indications_title), true, true));
                        add(new FilterItem(getString(R.string.contraindications_precautions_title), true, true));
                        add(new FilterItem(getString(R.string.adverse_reactions_title), true, true));
                        add(new FilterItem(getString(R.string.monographs_filter_instructions_type), false, false));
                        add(new FilterItem(getString(R.string.monographs_filter_show_all), true, true));
                        add(new FilterItem(getString(R.string.monographs_filter_show_adult), false, true));
                        add(new FilterItem(getString(R.string.monographs_filter_show_pediatric), false, true));
                    }
                };
            }

            v = inflater.inflate(R.layout.search_results_monograph_fragment,
                    container, false);
            resultsList = (ExpandableListView) v
                    .findViewById(R.id.monograph_search_results_list_view);

            // Four empty lists, one per result group.
            groupedResults = new ArrayList<ArrayList<MonographSearchObject>>();
            for (int i = 0; i < 4; i++) {
                groupedResults
                        .add(new ArrayList<MonographSearchObject>());
            }

            // Load the passed in query
            Bundle args = getArguments();
            // The arguments must be set with SEARCH_TYPE and QUERY_TEXT before the view is
            // created.
            searchType = args.getInt("SEARCH_TYPE");
            queryText = args.getString("QUERY_TEXT");

            // Set title text prefix
            TextView title = (TextView) v
                    .findViewById(R.id.search_results_list_title_textview);
            // The title shows the results prefix with the query right away; showResults rewrites
            // it once the search ends.
            SearchHelper.setSpannedText(title,
                    getString(R.string.results_for_prefix),
                    RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT,
                    queryText,
                    RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR);

            // Enable the options menu
            setHasOptionsMenu(true);
        }
        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.action_filter_monograph_results == id) {
            MonographFilterFragment filterFragment = new MonographFilterFragment();
            // This fragment becomes the filter screen's target, which is how that screen reads and
            // writes filterItems and filterType.
            filterFragment.setTargetFragment(this, 13202);
            navigator.showScreen(filterFragment, true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Only a running task is cancelled; cancel(true) leads to onCancelled, which closes the
        // cursors that task kept for display.
        if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
            searchTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_SearchResults));
        // Shows the action bar again, which the filter screen reports that it hides.
        if (getActionBar() != null) {
            getActionBar().show();
        }
        // A search runs on every resume, so returning from the filter screen repeats the query
        // with the applied filters.
        startSearch();
        // Focus goes back to this fragment's view after the search is started.
        getView().requestFocus();
    }
}
