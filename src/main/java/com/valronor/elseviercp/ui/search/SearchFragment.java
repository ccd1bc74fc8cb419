/*
 * Runs the search screen. Three scope tabs (monograph, product and classification) pick which
 * tables the search box queries. Text changes reported through onValueChanged call performSearch.
 * Fewer than three characters lists that scope's recent searches. Longer text runs a type-ahead
 * query, through MonographSearchTask for monographs and through QueryTask for the other two
 * scopes, and the result lands in onQueryResult or the task's onPostExecute, which swaps the list
 * adapter. Tapping a row or submitting text records a recent-search row with SecondaryDbInsertTask
 * and navigates onward, keeping the destination in lastSessionKey and lastSessionBundle so the
 * view-last-session button can reopen it. Starting a query cancels the tracked recent and
 * type-ahead tasks, and onPause cancels them and detaches the text watcher that onResume
 * reattaches.
 */
package com.valronor.elseviercp.ui.search;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.ConceptSuggestionAdapter;
import com.valronor.elseviercp.adapter.MonographSearchListAdapter;
import com.valronor.elseviercp.adapter.SearchSuggestionAdapter;
import com.valronor.elseviercp.text.EditTextWatcher;
import com.valronor.elseviercp.catalog.PublicationTypes;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.MonographSearchObject;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.pojo.TherapeuticConcept;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.tasks.QueryTask;
import com.valronor.elseviercp.tasks.SecondaryDbInsertTask;
import com.valronor.elseviercp.ui.base.TopLevelFragment;
import com.valronor.elseviercp.ui.custom.ClearableEditText;
import com.valronor.elseviercp.ui.search.monograph.MonographIndexFragment;
import com.valronor.elseviercp.util.ActionBarStyler;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;
import com.valronor.elseviercp.util.ProgressHelper;
import com.valronor.elseviercp.util.SearchHelper;
import com.valronor.elseviercp.util.SqlQueries;
import com.valronor.elseviercp.util.StringUtils;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

/**
 * Fragment containing search function.
 */
public class SearchFragment extends TopLevelFragment implements TextView.OnEditorActionListener,
        AdapterView.OnItemSelectedListener, AdapterView.OnItemClickListener, QueryTask.QueryCallback,
        View.OnClickListener, EditTextWatcher.TextChangeCallback {

    public static final String CLASS_TAG = SearchFragment.class.getName();
    private Unbinder unbinder;
    /**
     * Row cap for every type-ahead query, appended as its LIMIT clause; with the current value the
     * queries end in LIMIT 20. The field is public and not final, so changing it alters every
     * later query.
     */
    public static int MAX_RESULTS = 20;

    /**
     * Navigation tag of the last destination opened from this screen, set together with
     * lastSessionBundle in recordAndSearch and onItemClick. Both must be non-null before the
     * view-last-session button is shown.
     */
    String lastSessionKey = null;
    /**
     * Arguments sent with that navigation; a click on the view-last-session button replays them
     * unchanged.
     */
    Bundle lastSessionBundle = null;

    @BindView(R.id.search_search_view)
    ClearableEditText searchEditText;

    @BindView(R.id.search_list_view)
    ListView searchListView;

    @BindView(R.id.button_view_last_session_text)
    TextView buttonViewLastSessionText;

    /**
     * Container of the view-last-session button. animateLastSessionButton slides it in and out,
     * and onClick checks it before the tab buttons.
     */
    @BindView(R.id.button_view_last_session)
    FrameLayout buttonViewLastSession;

    @BindView(R.id.search_recent_searches_title_text)
    TextView searchRecentSearchesTitleText;

    /**
     * The selected state of the three tab buttons is the only record of the current scope;
     * getSearchType reads it back from them.
     */
    @BindView(R.id.search_tab_bar_monograph_button)
    Button searchTabBarMonographButton;

    @BindView(R.id.search_tab_bar_classification_button)
    Button searchTabBarClassificationButton;

    @BindView(R.id.search_tab_bar_product_button)
    Button searchTabBarProductButton;

    @BindView(R.id.listview_empty_textview)
    TextView listviewEmptyTextview;

    /**
     * Visible only while recent searches are listed, that is while the query has fewer than three
     * characters.
     */
    @BindView(R.id.search_recent_searches_title)
    RelativeLayout searchRecentSearchesTitle;

    // An adapter that encapsulates searches by Classification concepts.
    ConceptSuggestionAdapter conceptAdapter;
    // An adapter that encapsulates searches by Product name.
    SearchSuggestionAdapter productAdapter;
    // An adapter that encapsulates searches by Monograph name.
    MonographSearchListAdapter monographAdapter;

    // Looks up a single monograph for a selected result.
    DatabaseQueryTask monographLookupTask;
    // Runs recent-search queries and product/classification type-ahead queries.
    QueryTask recentSearchTask;
    // The task responsible for looking up monograph type-ahead searches.
    MonographSearchTask typeAheadTask;


    // Used to cache the footer view back, to avoid re-inflating it every search.
    View clearRecentSearchesFooter;

    /**
     * Watches the search edit text and reports text changes to this fragment.
     */
    private final EditTextWatcher searchTextWatcher = new EditTextWatcher(searchEditText, SearchFragment.this);

    /**
     * Kind of list on screen: "none", "recent" or "notrecent". Together with lastSearchType it
     * lets _Async_Query skip re-running the recent query while the user types the first two
     * characters in one scope; "none" forces the next query to run.
     */
    private String searchState = "none";
    /**
     * Scope of the last query started. The initial -1 matches no tab, so the first recent query
     * always runs.
     */
    private int lastSearchType = -1;

    /**
     * Given the search type, displays the appropriate Clear Recent Searches dialog.
     *
     * @param searchType the search type.
     */
    private void showClearRecentSearchesDialog(final int searchType) {

        KeyboardUtils.hideKeyboard(getActivity());

        // Show Alert Dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getString(R.string.clear_all_recent_searches_message));
        // On confirm, the last-session button slides away, the scope's recent table goes to
        // createRecentTable, pending tasks are cancelled, and the same recent query _Async_Query
        // uses runs again to refresh the list.
        builder.setPositiveButton(getString(R.string.button_clear), (dialog, which) -> {
            animateLastSessionButton(false);

            DatabaseManager.createRecentTable(getActivity(), searchType, true);

            if (recentSearchTask != null && !recentSearchTask.isCancelled()) {
                recentSearchTask.cancel(true);
            }
            if (typeAheadTask != null && !typeAheadTask.isCancelled()) {
                typeAheadTask.cancel(true);
            }
            // query stays null for a searchType other than 0, 1 or 2, and then no refresh runs.
            String query = null;
            switch (searchType) {
                case 0: // monograph
                    query = "SELECT rowid _id, * FROM RecentMonographSearches ORDER BY rowid DESC;";
                    break;
                case 1: // product
                    query = "SELECT rowid _id, * from RecentProductSearches ORDER BY rowid DESC";
                    break;
                case 2: // classification
                    query = "SELECT rowid _id, * from RecentClassificationSearches ORDER BY rowid DESC";
                    break;
            }

            if (query != null) {
                // Recent queries pass false and then true for the two flags, the reverse of the
                // type-ahead calls. An empty cursor coming back to onQueryResult removes the
                // footer and shows the no-recent-searches text.
                recentSearchTask = new QueryTask(getActivity(), false, searchType, true, SearchFragment.this);
                recentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
            }
        });
        builder.setNegativeButton(getString(R.string.button_cancel), null);
        builder.show();
    }

    /**
     * Common entry for refreshing the list, called on text changes, tab switches, resume and
     * spinner selection. It escapes the text for use inside a LIKE literal, reads the current
     * scope and passes both forms to _Async_Query. If no tab is selected, nothing runs.
     */
    private void performSearch(String query) {
        String searchTerm = DatabaseUtils.sqlEscapeString(query);
        // sqlEscapeString escapes ' with two '', and then wraps the
        // result in outside single-quotes, which we don't want.
        if (searchTerm.startsWith("'") && searchTerm.endsWith("'")) {
            // Example: O'Neil becomes 'O''Neil' from sqlEscapeString, then O''Neil once the outer
            // quotes are stripped, ready to sit between the '% and %' of the LIKE clauses.
            searchTerm = searchTerm.substring(1, searchTerm.length() - 1);
        }

        // Null only while no tab button is selected, as before onResume selects the monograph tab.
        Integer searchType = getSearchType();
        if (searchType == null) {
            return;
        }
        // The unescaped text is passed as well: its length chooses between recent and type-ahead,
        // and it feeds the relevance ordering and MonographSearchTask.
        _Async_Query(query, searchTerm, searchType);
    }

    /**
     * Starts the query for the current text and scope and cancels the previous recent or
     * type-ahead task first, so only the newest result updates the list. Results arrive
     * asynchronously in onQueryResult or in MonographSearchTask.onPostExecute.
     */
    private void _Async_Query(String query, String searchTerm, int searchType) {
        // We are searching for Recent searches if we have a character input of less than three.
        // Otherwise we will perform normal typeahead function.
        if (query.length() < 3) {
            searchRecentSearchesTitle.setVisibility(View.VISIBLE);
            // Skips the reload when this scope's recent list is already showing: typing a and then
            // ab in the same tab issues one recent query. A tab switch changes searchType, and
            // onResume resets searchState to none; either forces a reload.
            if (!(searchState.equalsIgnoreCase("recent") && lastSearchType == searchType)) {
                if (recentSearchTask != null && !recentSearchTask.isCancelled()) {
                    recentSearchTask.cancel(true);
                }
                if (typeAheadTask != null && !typeAheadTask.isCancelled()) {
                    typeAheadTask.cancel(true);
                }
                String recentQuery = null;
                switch (searchType) {
                    case 0: // monograph
                        recentQuery = "SELECT rowid _id, * FROM RecentMonographSearches ORDER BY rowid DESC;";
                        recentSearchTask = new QueryTask(getActivity(), false, 0, true, SearchFragment.this);
                        recentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recentQuery);
                        break;
                    case 1: // product
                        recentQuery = "SELECT rowid _id, * from RecentProductSearches ORDER BY rowid DESC";
                        recentSearchTask = new QueryTask(getActivity(), false, 1, true, SearchFragment.this);
                        recentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recentQuery);
                        break;
                    case 2: // classification
                        recentQuery = "SELECT rowid _id, * from RecentClassificationSearches ORDER BY rowid DESC";
                        recentSearchTask = new QueryTask(getActivity(), false, 2, true, SearchFragment.this);
                        recentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, recentQuery);
                        break;
                }
            }
            // Set even when the reload was skipped, so the recent state lasts until the text
            // reaches three characters or the scope changes.
            searchState = "recent";
            lastSearchType = searchType;
        } else {
            // Three or more characters, for example asp: type-ahead results replace the list, and
            // the recent-searches title is hidden.
            searchRecentSearchesTitle.setVisibility(View.GONE);
            searchState = "notrecent";
            lastSearchType = searchType;
            // A cancelled AsyncTask does not run onPostExecute, so a late result from an earlier
            // query or scope cannot overwrite the new list.
            if (recentSearchTask != null && !recentSearchTask.isCancelled()) {
                recentSearchTask.cancel(true);
            }
            if (typeAheadTask != null && !typeAheadTask.isCancelled()) {
                typeAheadTask.cancel(true);
            }
            String typeAheadQuery = null;
            switch (searchType) {
                case 0: // monograph
                    // Monograph type-ahead runs in MonographSearchTask rather than QueryTask. It
                    // gets the raw text and builds and escapes its own SQL.
                    typeAheadTask = new MonographSearchTask(getActivity(), query);
                    typeAheadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    // Remove the Clear Recent footer when switching to MonographSearch.
                    if (clearRecentSearchesFooter != null) {
                        // The footer belongs to the recent list, and monograph type-ahead results
                        // go to MonographSearchTask rather than onQueryResult, so the footer is
                        // dropped here.
                        searchListView.removeFooterView(clearRecentSearchesFooter);
                    }
                    break;
                case 1: // product
                    // For the term asp this selects products whose ProductName contains asp, one
                    // row per name through GROUP BY, ordered by matchRelevanceSql and then by
                    // name, at most MAX_RESULTS rows. rowid is aliased to _id, the column name
                    // CursorAdapter requires.
                    typeAheadQuery = "SELECT rowid _id, * "
                            + "from Product "
                            + "WHERE ProductName LIKE '%" + searchTerm + "%' "
                            + "GROUP BY ProductName "
                            + "ORDER BY "
                            + SqlQueries.matchRelevanceSql("ProductName", query)
                            + ", ProductName "
                            + "LIMIT " + MAX_RESULTS + ";";
                    // Type-ahead calls pass true and then false for the flags. The task is stored
                    // in recentSearchTask, so the later cancellations of that field also stop it.
                    recentSearchTask = new QueryTask(getActivity(), true, 1, false, SearchFragment.this);
                    recentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, typeAheadQuery);
                    break;
                case 2: // classification
                    // Same pattern for therapeutic concepts, without grouping: up to MAX_RESULTS
                    // concepts whose ConceptName contains the term, most relevant first.
                    typeAheadQuery = "SELECT rowid _id, TherapeuticConceptId, ConceptName "
                            + "from TherapeuticConcept "
                            + "WHERE ConceptName LIKE '%" + searchTerm + "%' "
                            + "ORDER BY "
                            + SqlQueries.matchRelevanceSql("ConceptName", query)
                            + ", ConceptName "
                            + "LIMIT " + MAX_RESULTS;
                    recentSearchTask = new QueryTask(getActivity(), true, 2, false, SearchFragment.this);
                    recentSearchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, typeAheadQuery);
                    break;
            }
        }
    }

    /**
     * Maps the selected tab to the scope code used throughout: monograph 0, product 1,
     * classification 2. Monograph is checked first, then classification, then product. Returns
     * null when no button is selected.
     */
    private Integer getSearchType() {
        Integer result = null;

        if (searchTabBarMonographButton.isSelected()) {
            result = 0;
        } else if (searchTabBarClassificationButton.isSelected()) {
            result = 2;
        } else if (searchTabBarProductButton.isSelected()) {
            result = 1;
        }
        return result;
    }

    /**
     * Submits the whole text as one search. It opens the scope's results screen, remembers that
     * screen as the last session and records the text as a recent search. Called from the editor
     * action and from taps on recent rows that hold only a name.
     */
    public void recordAndSearch(String query) {
        KeyboardUtils.hideKeyboard(getActivity());

        // Empty text ends here; the keyboard has already been hidden.
        if (StringUtils.isEmpty(query)) {
            return;
        }

        // execute the entire query search as a single search. The text goes on as typed: the
        // results screens and the recents insert escape or bind it themselves.
        String allSearchTerms = query;

        // The defaults cover monograph. Product and classification keep SearchResultsFragment.TAG,
        // while monograph switches to MonographSearchResultsFragment. Any code other than 0 or 1
        // falls into the classification branch.
        Integer searchType = getSearchType();
        String tag = SearchResultsFragment.TAG;
        String table = "RecentMonographSearches";
        String columnName = "Name";
        if (searchType == 0) {
            tag = MonographSearchResultsFragment.className;
            table = "RecentMonographSearches";
            columnName = "Name"; // Name, TableName, GsTermId, CpNum, MonographType
        } else if (searchType == 1) {
            table = "RecentProductSearches";
            columnName = "ProductName";
        } else {
            table = "RecentClassificationSearches";
            columnName = "ConceptName";
        }

        // The results screen gets the scope in SEARCH_TYPE and the typed text in QUERY_TEXT. This
        // same Bundle is kept as lastSessionBundle.
        Bundle args = new Bundle();
        args.putInt("SEARCH_TYPE", searchType);
        args.putString("QUERY_TEXT", allSearchTerms);
        navigator.selectItemWithArgs(tag, true, args);

        lastSessionKey = tag;
        lastSessionBundle = args;

        // Insert request as SecondaryDbInsertTask is fed throughout this class: the table name,
        // the column names, then the values in the same order. Only the name column is written
        // here, and onItemClick treats a recent row lacking the id or TableName as a text search
        // to rerun.
        String[][] querySet = new String[][] { { table }, { columnName }, { allSearchTerms } };
        new SecondaryDbInsertTask(getActivity()).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR, querySet);

    }

    @Override
    public void onNavMenuClicked() {
        // Styles the action bar for this screen (title "Search", orange).
        super.onNavMenuClicked();
        // Resets the screen for a fresh search. Leftover text is cleared, the last-session button
        // slides in only when both last-session fields are set, and the search box takes focus.
        if (searchEditText != null) {
            if (StringUtils.isNotEmpty(searchEditText.getText())) {
                searchEditText.setText("");
            }
        }
        if (lastSessionKey != null && lastSessionBundle != null) {
            animateLastSessionButton(true);
        }
        else {
            animateLastSessionButton(false);
        }

        searchEditText.requestFocus();
    }

    @Override
    public void refreshActionBar() {
        updateActionBarSilently();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restores the last-session button when this instance still remembers a destination.
        // Result-list tags get the view-last-search-results label. Any other key, such as
        // MonographIndexFragment.TAG set after a monograph lookup, gets the view-last-monograph
        // label.
        if (lastSessionKey != null && lastSessionBundle != null) {
            animateLastSessionButton(true);
            if (lastSessionKey.equals(SearchResultsFragment.TAG) ||
                    lastSessionKey.equals(MonographResultsFragment.TAG) ||
                    lastSessionKey.equals(MonographSearchResultsFragment.className)) {
                buttonViewLastSessionText.setText(R.string.search_monograph_button_view_last_search_results);
            }
            else {
                buttonViewLastSessionText.setText(R.string.search_monograph_button_view_last_monograph);
            }
        }
        else {
            // With nothing remembered, the button is hidden at once, with no animation.
            buttonViewLastSession.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {

        // Serves both the last-session button and the three scope tabs. The last-session check
        // comes first, so that button skips the keyboard hiding and the selected-state test below.
        if (v == buttonViewLastSession) {
            navigator.selectItemWithArgs(lastSessionKey, true, lastSessionBundle);
            return;
        }

        KeyboardUtils.hideKeyboard(getActivity());

        // Tapping the tab that is already selected does nothing, so no duplicate scope event or
        // re-query happens.
        if (v.isSelected()) {
            return;
        }

        // Each tab case selects exactly one button, so getSearchType then returns that tab's code.
        // It also sets the matching hint and recent-searches title.
        String gaLabel = "";
        String hintSearchTypeText = "";

        switch (v.getId()) {
            case R.id.search_tab_bar_monograph_button:
                gaLabel = getString(R.string.ga_label_monograph);
                searchTabBarMonographButton.setSelected(true);
                searchTabBarClassificationButton.setSelected(false);
                searchTabBarProductButton.setSelected(false);
                hintSearchTypeText = getString(R.string.hint_monograph);
                searchRecentSearchesTitleText.setText(R.string.recent_monograph_searches);
                break;
            case R.id.search_tab_bar_classification_button:
                gaLabel = getString(R.string.ga_label_classification);
                searchTabBarMonographButton.setSelected(false);
                searchTabBarClassificationButton.setSelected(true);
                searchTabBarProductButton.setSelected(false);
                hintSearchTypeText = getString(R.string.hint_classification);
                searchRecentSearchesTitleText.setText(R.string.recent_classification_searches);
                break;
            case R.id.search_tab_bar_product_button:
                gaLabel = getString(R.string.ga_label_product);
                searchTabBarMonographButton.setSelected(false);
                searchTabBarClassificationButton.setSelected(false);
                searchTabBarProductButton.setSelected(true);
                hintSearchTypeText = getString(R.string.hint_product);
                searchRecentSearchesTitleText.setText(R.string.recent_product_searches);
                break;
            default:
                break;
        }

        // Track tab switch.
        String searchString;
        // Same split as _Async_Query: more than two characters counts as type-ahead, anything
        // shorter as recent. For example, ab is reported as recent and abc as type-ahead.
        boolean isRecentSearch;
        if ((searchEditText == null) || (searchEditText.getText() == null) ||
                (searchEditText.getText().toString() == null)) {
            searchString = "";
            isRecentSearch = true;
        } else {
            searchString = searchEditText.getText().toString();
            if (searchString.length() > 2) {
                isRecentSearch = false;
            } else {
                isRecentSearch = true;
            }
        }

        // Scope-change event. The label names the newly selected tab, and custom dimensions carry
        // the search method and the current text.
        HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder()
                .setAction(getString(R.string.ga_action_changeSearchScope))
                .setCategory(getString(R.string.ga_category_appNavSelect))
                .setLabel(gaLabel);
        builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod),
                isRecentSearch ? getString(R.string.ga_dimension_searchMethod_recentSearch)
                        : getString(R.string.ga_dimension_searchMethod_typeAhead));
        builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), searchString);
        AnalyticsTracker.sendEvent(getActivity(), builder);

        searchEditText.setHint(hintSearchTypeText);
        // Re-runs the current text in the new scope. lastSearchType no longer matches, so even a
        // short text reloads that scope's recent list.
        performSearch(searchEditText.getText().toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Uses the base class view when it returns one and inflates search_fragment only
        // otherwise. ButterKnife then binds the annotated fields, and the returned Unbinder is
        // kept for onDestroyView.
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (view == null) {
            view = inflater.inflate(R.layout.search_fragment, container, false);
        }
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // ButterKnife's unbind sets the bound view fields back to null. Code that can run after
        // this, such as the delayed post in animateLastSessionButton, has to check them.
        unbinder.unbind();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

        // Only key-down events, or IME actions with no event, get past this point. The matching
        // key-up returns false, so one Enter press submits once.
        if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }

        // Search on the IME search action, a missing key event or the Enter key.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || event == null
                || event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            recordAndSearch(v.getText().toString());
        }
        // Returns true for every action that gets past the key-up filter, including those that did
        // not submit.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Taps are ignored while a monograph lookup is pending; that task's onPostExecute clears
        // the field.
        if (monographLookupTask != null) {
            return;
        }

        KeyboardUtils.hideKeyboard(getActivity());

        Integer searchType = getSearchType();

        Bundle args = new Bundle();

        String searchString;
        boolean isRecentSearch;
        // The search method reported to analytics follows the same three-character split as
        // _Async_Query.
        if ((searchEditText == null) || (searchEditText.getText() == null) ||
                (searchEditText.getText().toString() == null)) {
            searchString = "";
            isRecentSearch = true;
        } else {
            searchString = searchEditText.getText().toString();
            if (searchString.length() > 2) {
                isRecentSearch = false;
            } else {
                isRecentSearch = true;
            }
        }

        // The Clear Recent Searches footer row is recognised by its view id. It logs the adapter
        // count and opens the confirmation dialog instead of opening a result. With the footer
        // present, getAdapter returns the wrapping adapter, so five recent rows report a count of
        // 6.
        if (R.id.clear_recent_searches_layout == view.getId()) {

            String gaLabel = "";
            int resultCount = 0;

            if (parent != null) {
                if (parent.getAdapter() != null) {
                    resultCount = parent.getAdapter().getCount();
                }
            }

            switch (searchType) {
                case 0: // monograph
                    gaLabel = getString(R.string.ga_label_monograph);
                    break;
                case 1: // product
                    gaLabel = getString(R.string.ga_label_product);
                    break;
                case 2: // classification
                    gaLabel = getString(R.string.ga_label_classification);
                    break;
            }

            AnalyticsTracker.trackEvent(getActivity(),
                    getString(R.string.ga_category_search),
                    getString(R.string.ga_action_clearRecentSearches),
                    gaLabel,
                    resultCount);

            showClearRecentSearchesDialog(searchType.intValue());
            return;
        }

        // One insert task is created per tap, and whichever branch records a recent row uses it.
        // An AsyncTask can be executed only once.
        SecondaryDbInsertTask dbTask = new SecondaryDbInsertTask(getActivity());
        HitBuilders.EventBuilder builder;
        String[][] querySet;
        switch (searchType) {
            case 0: // monograph

                MonographSearchListAdapter monographSearchAdapter;
                // Once a footer is added, ListView wraps its adapter in HeaderViewListAdapter, so
                // the real adapter is unwrapped before items are read. Positions still line up
                // because no header views are added here.
                if (parent.getAdapter() instanceof MonographSearchListAdapter) {
                    monographSearchAdapter = (MonographSearchListAdapter) parent.getAdapter();
                } else {
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) parent.getAdapter();
                    monographSearchAdapter = (MonographSearchListAdapter) headerViewListAdapter.getWrappedAdapter();
                }

                MonographSearchObject searchObject = monographSearchAdapter.getItem(position);

                // Handle first time search by launching MonographSearchResultsFragment.
                if (searchObject.TableName == null) {
                    // A recent row saved by recordAndSearch carries only Name. A missing TableName
                    // reruns that text as a full search, which records it again.
                    recordAndSearch(searchObject.Name);
                    break;
                }

                // If we have triggered a search from recently viewed items, or through
                // auto-complete, we have a specific result to launch to.
                String resultId = searchObject.GsTermId;
                String pubId = searchObject.CpNum;
                String monographType = searchObject.MonographType;

                String gaLabel = "";

                // TableName picks the subtype label sent with the selection event; an unknown
                // table leaves the label empty.
                if ("GsTermIndi".equals(searchObject.TableName)) {
                    gaLabel = getString(R.string.ga_dimension_monographSubType_indication);
                } else if ("GsTermCont".equals(searchObject.TableName)) {
                    gaLabel = getString(R.string.ga_dimension_monographSubType_contraindication);
                } else if ("GsTermAdve".equals(searchObject.TableName)) {
                    gaLabel = getString(R.string.ga_dimension_monographSubType_adverseReaction);
                } else if ("Monograph".equals(searchObject.TableName)) {
                    gaLabel = getString(R.string.ga_dimension_monographSubType_monograph);
                }

                builder = AnalyticsTracker.newEventBuilder()
                        .setAction(getString(R.string.ga_action_selectResult))
                        .setLabel(getString(R.string.ga_label_monograph));
                builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod),
                        isRecentSearch ? getString(R.string.ga_dimension_searchMethod_recentSearch)
                                : getString(R.string.ga_dimension_searchMethod_typeAhead));
                builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_monographSubtype), gaLabel);
                builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), searchString);
                builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), resultId);
                AnalyticsTracker.sendEvent(getActivity(), builder);

                // insert into Recents.
                querySet = new String[][] {
                        { "RecentMonographSearches" },
                        { "TableName", "Name", "GsTermId", "CpNum", "MonographType" },
                        { searchObject.TableName, searchObject.Name, resultId, pubId, monographType } };
                // The full row is stored, so tapping it later from the recent list takes the
                // direct-result path below instead of the text-search path.
                dbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, querySet);

                // A Monograph row needs the full Monograph record for MonographIndexFragment, so
                // the record is loaded from MainDB.db first. Rows from the other tables hand the
                // search object straight to MonographResultsFragment.
                if (searchObject.TableName.equals("Monograph")) {
                    // Example: CpNum 123 and MonographType 1 give SELECT rowid _id, * FROM
                    // Monograph WHERE CpNum = 123 AND MonographType = 1;
                    String query = "SELECT rowid _id, * FROM Monograph WHERE CpNum = " + searchObject.CpNum + " AND MonographType = " + searchObject.MonographType + ";";
                    monographLookupTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
                        @Override
                        public void onQueryResult(int requestCode, Cursor result) {
                            // Navigation and the last-session update happen only when the lookup
                            // finds a row, and only the first row is used.
                            if(result.getCount() > 0) {
                                result.moveToFirst();
                                Monograph monograph = new Monograph(result);
                                Bundle args = new Bundle();
                                args.putSerializable("MonographKey", monograph);
                                navigator.selectItemWithArgs(MonographIndexFragment.TAG, true, args);

                                lastSessionKey = MonographIndexFragment.TAG;
                                lastSessionBundle = args;
                            }
                            else {
                                // When no row is found, the recents insert started above is
                                // cancelled and a generic error dialog is shown.
                                synchronized (dbTask) {
                                    dbTask.cancel(true);
                                    dbTask.notify();
                                }
                                new AlertDialog.Builder(getContext())
                                        .setTitle(R.string.error_title)
                                        .setMessage(R.string.settings_something_went_wrong)
                                        .setPositiveButton(R.string.button_ok_uppercase, null)
                                        .show();
                            }
                        }

                        @Override
                        public boolean isStale() {
                            // Stale once the fragment is no longer attached to an activity.
                            if(getActivity() == null) {
                                return true;
                            }
                            return false;
                        }
                    }) {
                        @Override
                        protected void onPostExecute(Cursor c) {
                            super.onPostExecute(c);
                            // Clearing the field lets taps through again, since onItemClick
                            // ignores them while this task is set. It runs after the superclass
                            // onPostExecute.
                            monographLookupTask = null;
                        }
                    };
                    // Only for monographs.
                    monographLookupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);

                    return;

                } else {
                    // Any other table opens MonographResultsFragment with the search object
                    // serialized into the arguments, and that screen becomes the last session.
                    args.putSerializable("MonographSearchObjectKey", searchObject);
                    navigator.selectItemWithArgs(MonographResultsFragment.TAG, true, args);

                    lastSessionKey = MonographResultsFragment.TAG;
                    lastSessionBundle = args;

                }

                break;
            case 2: // classification

                Cursor cursor;
                // Same unwrapping as the monograph case, but here the row is read from the
                // adapter's cursor, moved to the tapped position.
                if (parent.getAdapter() instanceof CursorAdapter) {
                    cursor = ((CursorAdapter) parent.getAdapter()).getCursor();
                } else {
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) parent.getAdapter();
                    cursor = ((CursorAdapter) headerViewListAdapter.getWrappedAdapter()).getCursor();
                }

                cursor.moveToPosition(position);
                TherapeuticConcept concept = new TherapeuticConcept(cursor);

                // Handle first time search by launching SearchResultsFragment.
                if (concept.TherapeuticConceptId == null) {
                    // A recent classification row saved by recordAndSearch holds only ConceptName,
                    // so it reruns as a text search.
                    recordAndSearch(concept.ConceptName);
                    break;
                }

                // If we have triggered a search from recently viewed items, or through
                // auto-complete, we have a specific result to launch to.
                String resultString = concept.ConceptName;
                // resultId was declared in the monograph case; the cases of a Java switch share
                // one scope, so it is reassigned here.
                resultId = concept.TherapeuticConceptId;

                builder = AnalyticsTracker.newEventBuilder()
                        .setAction(getString(R.string.ga_action_selectResult))
                        .setLabel(getString(R.string.ga_label_classification));
                builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod),
                        isRecentSearch ? getString(R.string.ga_dimension_searchMethod_recentSearch)
                                : getString(R.string.ga_dimension_searchMethod_typeAhead));
                builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), searchString);
                builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), resultId);
                AnalyticsTracker.sendEvent(getActivity(), builder);

                // insert into Recents.
                querySet = new String[][] {
                        { "RecentClassificationSearches" },
                        { "TherapeuticConceptId", "ConceptName" },
                        { resultId, resultString } };
                // Stores the id and the name so that the recent row later opens the concept
                // directly.
                dbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, querySet);

                // navigate to Search Results.

                args.putInt("SEARCH_TYPE", 3);
                // For a chosen concept, SEARCH_TYPE 3 is passed with the concept id as QUERY_TEXT
                // and the name as ALTERNATE_HEADER_TEXT. The text searches in recordAndSearch pass
                // the typed text instead.
                args.putString("QUERY_TEXT", concept.TherapeuticConceptId);
                args.putString("ALTERNATE_HEADER_TEXT", concept.ConceptName);
                navigator.selectItemWithArgs(SearchResultsFragment.TAG, true, args);

                lastSessionKey = SearchResultsFragment.TAG;
                lastSessionBundle = args;

                break;
            case 1: // product

                CursorAdapter adapter;
                if (parent.getAdapter() instanceof CursorAdapter) {
                    adapter = (CursorAdapter) parent.getAdapter();
                } else {
                    HeaderViewListAdapter headerViewListAdapter = (HeaderViewListAdapter) parent.getAdapter();
                    adapter = (CursorAdapter) headerViewListAdapter.getWrappedAdapter();
                }
                // The cursor row at the tapped position is copied into a Product.
                cursor = adapter.getCursor();

                cursor.moveToPosition(position);
                Product product = new Product(cursor);

                // Handle first time search by launching SearchResultsFragment.
                if (product.ProductId == null) {
                    // A recent product row saved by recordAndSearch has only ProductName and
                    // reruns as a text search.
                    recordAndSearch(product.ProductName);
                    break;
                }

                // Every product column is stored so that the recent row can rebuild the full
                // Product later. The column names and the values must stay in the same order.
                querySet = new String[][] {
                        { "RecentProductSearches" },
                        { "ProductId", "CpNum", "ProductName", "GenericProductName", "OffMarketDate", "ManufacturerName", "LegendStatus", "DeaClassification", "Trimester1", "Trimester2", "Trimester3", "DesiStatus", "NDC9", "ISMPName", "GpcId" },
                        { product.ProductId, product.CpNum, product.ProductName, product.GenericProductName, product.OffMarketDate, product.ManufacturerName, product.LegendStatus, product.DeaClassification, product.Trimester1, product.Trimester2, product.Trimester3, product.DesiStatus, product.NDC9, product.ISMPName, product.GpcId } };
                dbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, querySet);
                // SearchHelper handles the navigation to the product. lastSessionKey is not
                // updated on this path.
                SearchHelper.openProductSearch(this, product);

                break;
        }

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
        KeyboardUtils.hideKeyboard(getActivity());
        // The scope code indexes PublicationTypes.typeNames to get the hint, and the current text
        // runs again.
        int searchType = getSearchType();
        String hint = PublicationTypes.typeNames[searchType];
        searchEditText.setHint(hint);
        performSearch(searchEditText.getText().toString());
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    @Override
    public void onPause() {

        // Stops any unfinished query so that its result does not reach the list while the screen
        // is paused. The watcher is detached here and reattached in onResume.
        if (recentSearchTask != null && recentSearchTask.getStatus() != AsyncTask.Status.FINISHED) {
            recentSearchTask.cancel(true);
        }
        if (typeAheadTask != null && typeAheadTask.getStatus() != AsyncTask.Status.FINISHED) {
            typeAheadTask.cancel(true);
        }
        if (getActivity() != null) {
            KeyboardUtils.hideKeyboard(getActivity());
        }

        searchEditText.removeTextChangedListener(searchTextWatcher);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Search));

        // When the base class has flagged the home button, the screen is reset once through
        // onNavMenuClicked and the flag is cleared.
        if(this.getHomeButtonEnabled()) {
            onNavMenuClicked();
            this.setHomeButtonEnabled(false);
        }

        // Resetting to none makes _Async_Query reload the recent list even if it was already
        // showing before the pause.
        searchState = "none";
        if (getSearchType() != null) {
            performSearch(searchEditText.getText().toString());
        } else {
            // With no tab chosen yet, a simulated monograph tab click selects it, sets the hint
            // and title, logs the scope event and runs the search.
            onClick(searchTabBarMonographButton);
        }

        searchEditText.addTextChangedListener(searchTextWatcher);

        // Show or hide the keyboard as the search field gains or loses focus.
        searchEditText.setOnFocusChangeListener((view, hasFocus) -> {
            // The soft keyboard follows focus, so the clearFocus calls on scroll, on touch and
            // from the clear button all hide it.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            EditText currentEt = SearchFragment.this.searchEditText;
            if (currentEt != null) {
                if (hasFocus) {
                    imm.showSoftInput(currentEt.findFocus(), 0);
                } else {
                    imm.hideSoftInputFromWindow(currentEt.getWindowToken(), 0);
                }
            }
        });
        SearchFragment.this.searchEditText.requestFocus();
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {

        super.onViewCreated(v, savedInstanceState);

        searchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchEditText.setOnEditorActionListener(SearchFragment.this);
        searchEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        // A view back from the back stack keeps its scope (and its hint and title); only a new view
        // starts on Monographs.
        if (getSearchType() == null) {
            searchEditText.setHint(getString(R.string.hint_monograph));
        }
        // Clear-button listener. With empty text it only drops focus, which hides the keyboard.
        // Otherwise it logs the cleared text and the current list count, then empties the box.
        searchEditText.setListener(() -> {
            if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                searchEditText.clearFocus();
            } else {
                HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder()
                        .setAction(getString(R.string.ga_action_searchCleared))
                        .setLabel(searchEditText.getText().toString())
                        .setValue(searchListView.getCount());
                builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString),
                        searchEditText.getText().toString());
                AnalyticsTracker.sendEvent(getActivity(), builder);

                searchEditText.setText("");
            }
        });

        // Set to Monographs by default.
        if (getSearchType() == null) {
            searchRecentSearchesTitleText.setText(R.string.recent_monograph_searches);
        }

        searchTabBarMonographButton.setOnClickListener(this);
        searchTabBarClassificationButton.setOnClickListener(this);
        searchTabBarProductButton.setOnClickListener(this);

        searchListView.setOnItemClickListener(this);
        // Any scroll-state change takes focus from the search box, and the focus listener set in
        // onResume then hides the keyboard.
        searchListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                searchEditText.clearFocus();
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The empty view starts with the no-recent-searches text. onQueryResult and
        // MonographSearchTask switch it to no-search-results for type-ahead lists.
        View emptyview = v.findViewById(R.id.listview_empty_textview);
        listviewEmptyTextview.setText(getString(R.string.no_recent_searches));
        searchListView.setEmptyView(emptyview);

        // The product and concept adapters start without a cursor and are reused for every query;
        // changeCursor gives them each new cursor and closes the old one. The monograph adapter is
        // created on the first monograph result.
        conceptAdapter = new ConceptSuggestionAdapter(getActivity(), null);
        productAdapter = new SearchSuggestionAdapter(getActivity(), null);
        searchListView.setAdapter(conceptAdapter);
        // Touching an empty area of the screen drops search focus. Returning false lets the touch
        // go on to other handlers.
        v.setOnTouchListener((v1, event) -> {
            searchEditText.clearFocus();
            return false;
        });
        buttonViewLastSession.setOnClickListener(this);
    }

    @Override
    @SuppressLint("ResourceAsColor")
    protected void configureActionBar(ActionBar actionBar) {
        super.configureActionBar(actionBar);
        String title = getString(R.string.menu_search);
        ActionBarStyler.setTitle(getActionBar(), title);
        ActionBarStyler.applyOrangeStyle(actionBar);
    }

    /**
     * Shows the results of a recent-search or type-ahead query, adding the
     * Clear Recent Searches footer when recent searches are listed.
     */
    @Override
    public void onQueryResult(int newSearchType, Cursor result, boolean isRecentSearch) {


        // The footer is added only for a non-empty recent list. It is inflated once and cached,
        // and added only when the list has no footer yet, so repeated recent queries do not stack
        // footers.
        if (isRecentSearch && result.getCount() > 0) {
            if (searchListView.getFooterViewsCount() == 0) {

                if (clearRecentSearchesFooter == null) {
                    LayoutInflater inflater = (LayoutInflater)
                            getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    clearRecentSearchesFooter = inflater.inflate(R.layout.search_clear_recent_searches_item, null);
                }
                searchListView.addFooterView(clearRecentSearchesFooter);
            }

            // The footer label names the scope; any other code gets the generic text.
            if (clearRecentSearchesFooter != null) {
                TextView textview = (TextView) clearRecentSearchesFooter.findViewById(R.id.clear_recent_searches_textview);

                switch (newSearchType) {
                    case 0: // monograph
                        textview.setText(getString(R.string.clear_recent_monograph_searches));
                        break;
                    case 1: // product
                        textview.setText(getString(R.string.clear_recent_product_searches));
                        break;
                    case 2: // classification
                        textview.setText(getString(R.string.clear_recent_classification_searches));
                        break;
                    default:
                        textview.setText(getString(R.string.clear_recent_searches));
                        break;
                }
            }
        } else {
            // Empty recent lists and every type-ahead result drop the footer.
            if (clearRecentSearchesFooter != null) {
                searchListView.removeFooterView(clearRecentSearchesFooter);
            }
        }

        if (isRecentSearch) {
            listviewEmptyTextview.setText(getString(R.string.no_recent_searches));
        } else {
            listviewEmptyTextview.setText(getString(R.string.no_search_results));
        }

        HitBuilders.EventBuilder builder;
        String searchString = searchEditText.getText().toString();

        switch (newSearchType) {
            case 0: // monograph
                // Each recent cursor row is copied into a MonographSearchObject, and the cursor is
                // then closed because the ArrayAdapter keeps the copies. A non-recent call leaves
                // the list empty, which clears the adapter.
                ArrayList<MonographSearchObject> monographSearchObjects = new ArrayList<>();

                if (isRecentSearch) {
                    MonographSearchObject monographSearchObject;
                    while (result.moveToNext()) {
                        monographSearchObject = new MonographSearchObject();
                        monographSearchObject.Name = result.getString(result.getColumnIndex("Name"));
                        monographSearchObject.TableName = result.getString(result.getColumnIndex("TableName"));
                        monographSearchObject.GsTermId = result.getString(result.getColumnIndex("GsTermId"));
                        monographSearchObject.CpNum = result.getString(result.getColumnIndex("CpNum"));
                        monographSearchObject.MonographType = result.getString(result.getColumnIndex("MonographType"));
                        monographSearchObject.layoutResourceId = R.layout.search_monograph_search_item;
                        monographSearchObjects.add(monographSearchObject);
                    }
                    result.close();
                }

                // The monograph adapter is built on first use and refilled in place afterwards.
                if (monographAdapter == null) {
                    monographAdapter = new MonographSearchListAdapter(getActivity(), 0, monographSearchObjects);
                } else {
                    monographAdapter.clear();
                    monographAdapter.addAll(monographSearchObjects);
                    monographAdapter.notifyDataSetChanged();
                }

                // Recent lists set a null query; MonographSearchTask sets the typed text for
                // type-ahead lists.
                monographAdapter.setQuery(null);
                searchListView.setAdapter(monographAdapter);
                break;
            case 1: // product

                // Recent product lists get a null query. Type-ahead results log a search event
                // with the row count and pass the typed text to the adapter.
                if (isRecentSearch) {
                    productAdapter.setQuery(null);
                } else {
                    builder = AnalyticsTracker.newEventBuilder()
                            .setAction(getString(R.string.ga_action_performSearch))
                            .setLabel(getString(R.string.ga_label_product))
                            .setValue(result.getCount());
                    builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod),
                            getString(R.string.ga_dimension_searchMethod_typeAhead));
                    builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), searchString);
                    AnalyticsTracker.sendEvent(getActivity(), builder);
                    productAdapter.setQuery(searchString);
                }

                // changeCursor gives the adapter this cursor and closes the one it held, so the
                // cursor stays open while it is displayed.
                productAdapter.changeCursor(result);
                searchListView.setAdapter(productAdapter);
                break;
            case 2: // classification

                if (isRecentSearch) {
                    conceptAdapter.setQuery(null);
                } else {
                    builder = AnalyticsTracker.newEventBuilder()
                            .setAction(getString(R.string.ga_action_performSearch))
                            .setLabel(getString(R.string.ga_label_classification))
                            .setValue(result.getCount());
                    builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod),
                            getString(R.string.ga_dimension_searchMethod_typeAhead));
                    builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), searchString);
                    AnalyticsTracker.sendEvent(getActivity(), builder);
                    conceptAdapter.setQuery(searchString);
                }

                conceptAdapter.changeCursor(result);
                searchListView.setAdapter(conceptAdapter);
                break;
        }

    }

    /**
     * Slides the last-session button to rest (load true, translationY 0) or up by its measured
     * height (load false: a 120 px button moves to -120) over 300 ms. After the same delay it sets
     * the button VISIBLE or GONE; the null check covers a view already unbound by then.
     */
    private void animateLastSessionButton(boolean load) {
        float value;

        if (load) {
            value = 0;
        }
        else {
            value = -1 * buttonViewLastSession.getMeasuredHeight();
        }
        buttonViewLastSession.animate()
                .translationY(value)
                .setDuration(300)
                .setInterpolator(new DecelerateInterpolator())
                .start();
        buttonViewLastSession.postDelayed(() -> {
            if(buttonViewLastSession != null) {
                if(load) {
                    buttonViewLastSession.setVisibility(View.VISIBLE);
                }
                else {
                    buttonViewLastSession.setVisibility(View.GONE);
                }
            }
        }, 300);
    }
    @Override
    public void onValueChanged(EditText editText, String text) {
        // Text-change callback from EditTextWatcher. It re-runs the search and, when a last
        // session exists, shows its button only while the box is empty.
        performSearch(text);
        if (lastSessionKey != null && lastSessionBundle != null) {
            animateLastSessionButton(StringUtils.isEmpty(text));
        }
    }

    /**
     * Monograph type-ahead on a pool thread. Rows are copied into MonographSearchObject items
     * inside doInBackground, so no cursor crosses to the UI thread, and null stands for cancelled
     * or failed. The task reads and writes the fragment's adapter and views directly.
     */
    private class MonographSearchTask extends AsyncTask<Void, Void, ArrayList<MonographSearchObject>> {

        private Context context;
        private String query;

        public MonographSearchTask(Context context, String query) {
            this.context = context;
            this.query = query;
        }

        @Override
        protected void onCancelled(ArrayList<MonographSearchObject> monographSearchObjects) {
            // onPostExecute is not called for a cancelled AsyncTask, so the progress bar shown in
            // onPreExecute is hidden here as well.
            ProgressHelper.hideProgressBar(context);
            super.onCancelled(monographSearchObjects);
        }

        @Override
        protected void onPostExecute(ArrayList<MonographSearchObject> monographSearchObjects) {
            ProgressHelper.hideProgressBar(context);
            // A null result counts as zero results for analytics. The adapter and list are left
            // untouched then, but the empty-view text still switches to no-search-results.
            long resultCount = 0;
            if (monographSearchObjects != null) {
                resultCount = monographSearchObjects.size();
            }
            HitBuilders.EventBuilder builder = AnalyticsTracker.newEventBuilder()
                    .setAction(getString(R.string.ga_action_performSearch))
                    .setLabel(getString(R.string.ga_label_monograph))
                    .setValue(resultCount);
            builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod),
                    getString(R.string.ga_dimension_searchMethod_typeAhead));
            builder = builder.setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), query);
            AnalyticsTracker.sendEvent(getActivity(), builder);

            listviewEmptyTextview.setText(getString(R.string.no_search_results));

            if (monographSearchObjects != null) {
                if (monographAdapter == null) {
                    monographAdapter = new MonographSearchListAdapter(getActivity(), 0, monographSearchObjects);
                } else {
                    monographAdapter.clear();
                    monographAdapter.addAll(monographSearchObjects);
                    monographAdapter.notifyDataSetChanged();
                }

                // The typed text is passed to the adapter, where recent lists pass null.
                monographAdapter.setQuery(query);
                searchListView.setAdapter(monographAdapter);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ProgressHelper.showProgressBar(context);
        }

        @Override
        protected ArrayList<MonographSearchObject> doInBackground(Void... params) {
            // Cancellation is checked both before and after the query, so a superseded search
            // either skips the work or returns nothing.
            SQLiteDatabase db = DatabaseManager.getDatabase(context, "MainDB.db");

            // Don't execute the query if we've been cancelled.
            if (isCancelled()) {
                return null;
            }

            // Example: the query asp selects MonographSearch rows whose Name contains asp, ordered
            // by matchRelevanceWithTableSql and capped at MAX_RESULTS. StringUtils.escapeForSql
            // handles the literal, while the raw text goes to the relevance helper.
            String queryText = "SELECT * FROM MonographSearch WHERE Name LIKE '%" + StringUtils.escapeForSql(query) + "%' ORDER BY " + SqlQueries.matchRelevanceWithTableSql("Name", query) + "LIMIT " + MAX_RESULTS + ";";

            try {
                Cursor cursor = db.rawQuery(queryText, null);

                ArrayList<MonographSearchObject> monographSearchObjects = new ArrayList<>();
                MonographSearchObject monographSearchObject;

                while (cursor.moveToNext()) {
                    monographSearchObject = new MonographSearchObject();
                    monographSearchObject.Name = cursor.getString(cursor.getColumnIndex("Name"));
                    monographSearchObject.TableName = cursor.getString(cursor.getColumnIndex("TableName"));
                    monographSearchObject.GsTermId = cursor.getString(cursor.getColumnIndex("GsTermId"));
                    monographSearchObject.CpNum = cursor.getString(cursor.getColumnIndex("CpNum"));
                    monographSearchObject.MonographType = cursor.getString(cursor.getColumnIndex("MonographType"));
                    monographSearchObject.layoutResourceId = R.layout.search_monograph_search_item;
                    monographSearchObjects.add(monographSearchObject);
                }
                cursor.close();

                // A cancel that arrives during the loop discards the rows collected.
                return isCancelled() ? null : monographSearchObjects;
            } catch (SQLiteException e) {
                // A SQLiteException gives null, which onPostExecute treats as no results and keeps
                // the previous list.
                return null;
            }
        }
    }
}
