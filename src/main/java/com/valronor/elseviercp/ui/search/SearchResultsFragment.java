/*
 * Lists search results in one of five modes and walks the user down from the list to a product or
 * monograph screen. The integer SEARCH_TYPE argument picks the mode. runSearch builds the matching
 * SQL and runs it on a QueryTask. onQueryResult then sets the title, sends an analytics event and
 * attaches the cursor to the adapter for that mode. onItemClick either pushes another instance of
 * this fragment with new arguments (concept to products, grouped product to duplicates) or hands
 * off to openMonographForProduct. That method chooses between the monograph container and the
 * product detail screen.
 */
package com.valronor.elseviercp.ui.search;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.adapter.ConceptSuggestionAdapter;
import com.valronor.elseviercp.adapter.SearchSuggestionAdapter;
import com.valronor.elseviercp.adapter.ThirdLevelAdapter;
import com.valronor.elseviercp.adapter.ThirdLevelDuplicatesAdapter;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.model.MonoMenuEntry;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.SearchHelper;
import com.valronor.elseviercp.util.SqlQueries;
import com.valronor.elseviercp.util.StringUtils;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.MonographSearchObject;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.tasks.QueryTask;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographContainerFragment;
import com.valronor.elseviercp.ui.search.monograph.ProductDetailFragment;
import com.devspark.robototextview.RobotoTypefaces;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

/**
 * fragment for search results.
 */
public class SearchResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener, QueryTask.QueryCallback {
    /**
     * Key passed to navigator.selectItemWithArgs when this fragment pushes a fresh instance of
     * itself for a deeper level.
     */
    public static final String TAG = SearchResultsFragment.class.getName();
    /**
     * Only its length is read here: it sets how many empty lists resultGroups starts with.
     */
    private static final String[] tableNames = {"Monograph", "GsTermIndi", "GsTermCont", "GsTermAdve"};
    //instance variables
    ListView resultsList;
    /**
     * One adapter per result mode; onQueryResult picks one and gives it the cursor for that mode.
     */
    ConceptSuggestionAdapter classificationAdapter;
    SearchSuggestionAdapter productAdapter;
    ThirdLevelAdapter manufacturerAdapter;
    ThirdLevelDuplicatesAdapter duplicatesAdapter;
    /**
     * Mode from the SEARCH_TYPE argument, 0 to 5, where 0 does nothing; runSearch, onItemClick and
     * onResume all switch on it.
     */
    int searchType;
    /**
     * Filled with four empty lists in onCreateView, one per entry in tableNames.
     */
    ArrayList<ArrayList<MonographSearchObject>> resultGroups;
    /**
     * Held so a running query can be canceled by a new search or by onPause; onQueryResult sets it
     * back to null.
     */
    AsyncTask<String, Void, Cursor> searchTask;
    /**
     * Its meaning depends on the mode: the typed search words for types 1 and 2, a
     * TherapeuticConceptId for type 3, and a product name for types 4 and 5.
     */
    String queryText;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items other screens put in the menu, so this screen shows only what
        // the base class adds.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the base class returns a view, it is returned as is, with no new inflation and no
        // new search; setup and the query happen only when this is null.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.search_results_fragment, container, false);
            resultsList = rootView.findViewById(R.id.search_results_list_view);
            resultsList.setOnItemClickListener(this);
            // set up adapters
            classificationAdapter = new ConceptSuggestionAdapter(getActivity(), null);
            productAdapter = new SearchSuggestionAdapter(getActivity(), null);
            manufacturerAdapter = new ThirdLevelAdapter(getActivity(), null);
            duplicatesAdapter = new ThirdLevelDuplicatesAdapter(getActivity(), null);
            // one result list per table
            resultGroups = new ArrayList<>();
            // Builds one list per entry in tableNames, so with the four names shown resultGroups
            // holds four empty lists.
            for (int i = 0; i < tableNames.length; i++) {
                resultGroups.add(new ArrayList<MonographSearchObject>());
            }
            Bundle args = getArguments();
            // Arguments are required here, since getInt is called on the bundle without a null
            // check.
            searchType = args.getInt("SEARCH_TYPE");
            queryText = args.getString("QUERY_TEXT");

            // A caller can show a friendlier header than the raw query; type 3, for example,
            // receives a concept id as QUERY_TEXT and the concept name as header.
            String header = args.getString("ALTERNATE_HEADER_TEXT");
            if (header == null) header = queryText;

            TextView titleBar = rootView.findViewById(R.id.search_results_list_title_textview);
            SearchHelper.setSpannedText(titleBar, getString(R.string.results_for_prefix), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT, header, RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR);
            //need to set header before running search since the search is asynchronous.
            runSearch();
        }
        // Runs on every call, including when a cached view is reused, so onCreateOptionsMenu keeps
        // being invoked.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Builds the SQL for searchType and starts a QueryTask on the thread pool with this fragment
     * as callback; the result arrives in onQueryResult.
     */
    private void runSearch() {
        // cancel existing task
        if (searchTask != null && !searchTask.isCancelled()) {
            // Canceling before starting a new task keeps an older query from delivering its cursor
            // after the newer one.
            searchTask.cancel(true);
        }

        // Used in the LIKE and equality literals of types 1 to 4; type 5 quotes its own values
        // instead.
        String searchString = StringUtils.escapeForSql(queryText);
        switch (searchType) {
            // Type 0 starts no task, so onQueryResult is never called and the list stays empty.
            case 0: {
                // nothing to do
            }
            break;
            case 1: {
                // Partial-name product search: rows whose name contains the text, one per distinct
                // ProductName, ordered first by the expression from SqlQueries.matchRelevanceSql
                // and then alphabetically.
                String query = new StringBuilder()
                        .append("SELECT rowid _id, * ")
                        .append("from Product ")
                        .append("WHERE ProductName LIKE '%").append(searchString).append("%' ")
                        .append("GROUP BY ProductName ")
                        .append("ORDER BY ").append(SqlQueries.matchRelevanceSql("ProductName", queryText)).append(", ")
                        .append("ProductName ASC")
                        .toString();

                searchTask = new QueryTask(getActivity(), true, 1, false, this);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
            }
            break;
            case 2: {
                // Partial-name search over therapeutic concepts, using the same
                // relevance-then-alphabetical ordering as type 1.
                String query = new StringBuilder()
                        .append("SELECT rowid _id, TherapeuticConceptId, ConceptName ")
                        .append("from TherapeuticConcept ")
                        .append("WHERE ConceptName LIKE '%").append(searchString).append("%' ")
                        .append("ORDER BY ").append(SqlQueries.matchRelevanceSql("ConceptName", queryText)).append(", ")
                        .append("ConceptName ASC")
                        .toString();
                searchTask = new QueryTask(getActivity(), true, 2, false, this);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
            }
            break;
            case 3: {
                // Products linked to one concept through the ProductTherapeuticConcept join, one
                // row per product name; here the query text is the concept id.
                String query = new StringBuilder()
                        .append("SELECT p.rowid _id, * From Product p ")
                        .append("INNER JOIN ProductTherapeuticConcept ptc ON p.ProductId=ptc.ProductId ")
                        .append("WHERE ptc.TherapeuticConceptId = '").append(searchString).append("' ")
                        .append("GROUP BY p.ProductName ")
                        .append("ORDER BY p.ProductName;")
                        .toString();
                searchTask = new QueryTask(getActivity(), true, 3, false, this);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
            }
            break;
            case 4: {
                // Exact product name, one row per manufacturer and NDC9 pair. GroupCount counts
                // how many Product rows share that pair, so three rows with the same name,
                // manufacturer and NDC9 show as one list row with GroupCount 3.
                String query = new StringBuilder()
                        .append("SELECT DISTINCT rowid _id, *, count(ManufacturerName) as ").append("GroupCount")
                        .append(" FROM Product WHERE ProductName = '").append(searchString).append("' GROUP BY ProductName, ManufacturerName, NDC9 ")
                        .append("ORDER BY ManufacturerName, NDC9")
                        .toString();

                searchTask = new QueryTask(getActivity(), true, 4, false, this);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
            }
            break;
            case 5: {
                // Reads the three values showProductOrDuplicates stored and matches Product rows
                // on all of them. A null value becomes an "is null" test, because in SQL "= NULL"
                // never matches.
                Bundle args = getArguments();
                String productName = null;
                String manufacturerName = null;
                String ndc9 = null;
                if (args != null) {
                    productName = args.getString("DUPLICATES_PRODUCT_NAME_KEY", null);
                    ndc9 = args.getString("DUPLICATES_NDC9_KEY", null);
                    manufacturerName = args.getString("DUPLICATES_MANUFACTUROR_NAME_KEY", null);
                }
                // single quotes in the values are doubled so they stay inside the SQL literals
                String query = new StringBuilder()
                        .append("SELECT ProductId _id, * ")
                        .append(productName == null ? "FROM Product WHERE ProductName is null " : "FROM Product WHERE ProductName = '" + productName.replace("'", "''") + "' ")
                        .append(ndc9 == null ? "AND NDC9 is null " : "AND NDC9 = '" + ndc9.replace("'", "''") + "' ")
                        .append(manufacturerName == null ? "AND ManufacturerName is null " : "AND ManufacturerName = '" + manufacturerName.replace("'", "''") + "' ")
                        .append("ORDER BY ProductName")
                        .toString();
                // Type 5 runs the same way as the other modes, so its cursor also arrives in
                // onQueryResult.
                searchTask = new QueryTask(getActivity(), true, 5, false, this);
                searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
            }
            default:
                break;
        }
    }

    /**
     * Reads the clicked row from the current adapter's cursor and acts on it according to
     * searchType. Type 2 pushes a type 3 list, type 4 may push a type 5 list, and the remaining
     * modes leave this list.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        switch (searchType) {
            case 0: {
                // nothing to do
            }
            break;
            case 1:
                // product selected
                Cursor c = ((CursorAdapter) parent.getAdapter()).getCursor();
                // The adapter's cursor is shared by all rows, so it must be moved to the clicked
                // position before the row is read.
                c.moveToPosition(position);
                Product p = new Product(c);
                SearchHelper.openProductSearch(this, p);
                break;
            case 2:
                // Classification Select

                // google analytics -- searched category
                c = ((CursorAdapter) parent.getAdapter()).getCursor();
                c.moveToPosition(position);
                // The concept id is read before the event is built, because it is sent as the
                // entity dimension and then reused as the next level's query text.
                String conceptId = c.getString(c.getColumnIndex("TherapeuticConceptId"));

                HitBuilders.EventBuilder categoryEvent = AnalyticsTracker.newEventBuilder();
                categoryEvent.setAction(getString(R.string.ga_action_selectResult))
                        .setLabel(getString(R.string.ga_label_classification))
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod), getString(R.string.ga_dimension_searchMethod_searchResult))
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), queryText)
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_entityId), conceptId);
                // The event reports the query text that led here, not the selected concept's name.
                AnalyticsTracker.sendEvent(getActivity(), categoryEvent);


                // open next menu: Level three
                Bundle classSelectBundle = new Bundle();
                // The next level runs the type 3 join by concept id while its title shows the
                // concept name.
                classSelectBundle.putInt("SEARCH_TYPE", 3);
                classSelectBundle.putString("QUERY_TEXT", conceptId);
                classSelectBundle.putString("ALTERNATE_HEADER_TEXT", c.getString(c.getColumnIndex("ConceptName")));
                // A new instance of this same fragment is pushed, so each level keeps its own
                // arguments and results.
                navigator.selectItemWithArgs(TAG, true, classSelectBundle);
                break;
            case 3:
                // product selected
                c = ((CursorAdapter) parent.getAdapter()).getCursor();
                c.moveToPosition(position);
                SearchHelper.openProductSearch(this, new Product(c));
                break;
            case 4:
                //open next menu, level 5
                c = ((CursorAdapter) parent.getAdapter()).getCursor();
                c.moveToPosition(position);
                // The helper decides from GroupCount whether the row leads to a single product or
                // to its duplicates.
                showProductOrDuplicates(c);
                break;
            case 5:
                c = ((CursorAdapter) parent.getAdapter()).getCursor();
                c.moveToPosition(position);
                // Duplicate rows already stand for one product each, so a click goes straight to
                // the monograph lookup.
                Product product = new Product(c);
                openMonographForProduct(product);
                break;
            default:
                break;
        }
    }

    /**
     * Opens the product when its row stands for at most one Product record, otherwise pushes a
     * type 5 list of the matching records. The name, NDC9 and manufacturer are passed under the
     * keys runSearch reads for type 5.
     */
    private void showProductOrDuplicates(Cursor c) {
        // Cursors without a GroupCount column count as 1. A type 4 row with GroupCount 2 goes to
        // the duplicates list, while 1 opens the product.
        int count = c.getColumnIndex("GroupCount") != -1 ? c.getInt(c.getColumnIndex("GroupCount")) : 1;
        Product p = new Product(c);
        if (count <= 1) {
            openMonographForProduct(p);
        } else {
            // The manufacturer name becomes the header of the duplicates screen, while QUERY_TEXT
            // keeps the product name for analytics.
            Bundle args = new Bundle();
            args.putInt("SEARCH_TYPE", 5);
            args.putString("QUERY_TEXT", p.ProductName);
            args.putString("ALTERNATE_HEADER_TEXT", p.ManufacturerName);
            args.putString("DUPLICATES_PRODUCT_NAME_KEY", p.ProductName);
            args.putString("DUPLICATES_NDC9_KEY", p.NDC9);
            args.putString("DUPLICATES_MANUFACTUROR_NAME_KEY", p.ManufacturerName);
            navigator.selectItemWithArgs(TAG, true, args);
        }
    }

    /**
     * Cancels any search still running and drops the reference. A search canceled here is started
     * again only if onCreateView later builds a new layout.
     */
    @Override
    public void onPause() {
        if (searchTask != null) {
            searchTask.cancel(true);
            searchTask = null;
        }
        super.onPause();
    }

    /**
     * Records the analytics screen for the current mode and gives the fragment's view focus. Types
     * 3 and 4 report the same Manufacturers screen.
     */
    @Override
    public void onResume() {
        super.onResume();
        // track the screen for the current search type
        switch (searchType) {
            case 0: { /* nothing to do */ }
            break;
            case 1: {
                AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_SearchResults));
            }
            break;
            case 2: {
                AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Classifications));
            }
            break;
            case 3: {
                AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Manufacturers));
            }
            break;
            case 4: {
                AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Manufacturers));
            }
            break;
            case 5: {
                AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_ManufacturersDuplicates));
            }
            break;
            default: { /* do nothing*/ }
            break;
        }

        // getView is used without a null check, so this relies on onCreateView having returned a
        // view.
        View v = getView();
        v.requestFocus();

    }

    /**
     * Finds the monograph for the product's CpNum. With none, or with no menu entry 24 for it, the
     * product detail screen opens; otherwise the monograph container opens with its menu.
     */
    private void openMonographForProduct(Product product) {
        String query = "SELECT * from Monograph WHERE CpNum=?";
        SQLiteDatabase db = DatabaseManager.getDatabase(getActivity(), "MainDB.db");
        // This first lookup runs synchronously on the calling thread, with CpNum passed as a bound
        // argument.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(product.CpNum)});
        // Zero rows means no monograph exists for this product, so the monograph menu query is
        // skipped.
        if (cursor.getCount() == 0) {
            // no monograph, open product detail
            Bundle bundle = new Bundle();
            bundle.putSerializable("ProductKey", product);
            navigator.selectItemWithArgs(ProductDetailFragment.TAG, true, bundle);
        } else {
            // Only the first matching row is used if several monographs share the CpNum.
            cursor.moveToFirst();
            final Monograph monograph = new Monograph(cursor);

            // check if monograph has details
            String monographQuery = MonoMenuEntry.monoMenuQuery + " WHERE m.CpNum = " + monograph.CpNum + MonoMenuEntry.monoMenuSuffix;
            // The menu entries load on a background DatabaseQueryTask; the callback fills a list
            // from the rows, closes the cursor itself and then navigates.
            new DatabaseQueryTask(getActivity(), 0, "MainDB.db", new DatabaseQueryTask.DatabaseQueryCallback() {
                @Override
                public void onQueryResult(int requestId, Cursor cursor) {
                    ArrayList<MonoMenuEntry> menuItems = new ArrayList<>();
                    // Every entry is collected, not just the match, because the whole list is
                    // passed to the container as MENU_ITEMS_KEY.
                    while (cursor.moveToNext()) {
                        menuItems.add(new MonoMenuEntry(cursor));
                    }
                    cursor.close();
                    MonoMenuEntry selectedMenuItem = null;
                    for (MonoMenuEntry item : menuItems) {
                        // The first entry whose menuItemId equals 24 becomes the selected item;
                        // when none has it the product detail screen is shown instead.
                        if (Integer.valueOf(item.menuItemId) == 24) {
                            selectedMenuItem = item;
                            break;
                        }
                    }
                    // Both the monograph and the product go along, so the container can show the
                    // monograph while keeping the chosen product.
                    if (selectedMenuItem != null) {
                        // has details
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("MENU_ITEMS_KEY", menuItems);
                        bundle.putSerializable("MONOGRAPH_KEY", monograph);
                        bundle.putSerializable("SELECTED_MENU_ITEM_KEY", selectedMenuItem);
                        bundle.putSerializable("SELECTED_PRODUCT_DETAIL_KEY", product);

                        navigator.selectItemWithArgs(MonographContainerFragment.TAG, true, bundle);
                    } else {
                        // open product detail
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("ProductKey", product);
                        navigator.selectItemWithArgs(ProductDetailFragment.TAG, true, bundle);
                    }
                }

                // Reports stale once the fragment no longer has a view.
                @Override
                public boolean isStale() {
                    return getView() == null;
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, monographQuery);
        }
        // Closes the synchronous lookup cursor; the menu query uses its own cursor, closed inside
        // the callback.
        cursor.close();
    }

    /**
     * Called with the finished cursor. It updates the title to results or no results, sends the
     * search analytics event for the mode, shows the count subheader when there are rows and
     * attaches the cursor to the matching adapter.
     */
    @Override
    public void onQueryResult(int searchType, Cursor c, boolean fromRecentSearches) {
        // Clearing the reference marks that no search is running, so a later cancel has nothing to
        // stop.
        searchTask = null;
        // The header is rebuilt the same way onCreateView builds it, with the alternate header
        // text winning over the query text.
        String header = null;
        Bundle args = getArguments();
        if (args != null) {
            header = args.getString("ALTERNATE_HEADER_TEXT");
        }
        if (header == null) header = queryText;

        //update title bar
        TextView titleBar = getView().findViewById(R.id.search_results_list_title_textview);
        // With no rows the header is quoted, so an empty search for aspirin reads as the
        // no-results prefix followed by 'aspirin'.
        if (c.getCount() == 0) {
            SearchHelper.setSpannedText(titleBar, getString(R.string.no_results_found_for_prefix), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT, "'" + header + "'", RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR);
        } else {
            SearchHelper.setSpannedText(titleBar, getString(R.string.results_for_prefix), RobotoTypefaces.TYPEFACE_ROBOTO_LIGHT, header, RobotoTypefaces.TYPEFACE_ROBOTO_REGULAR);
        }

        HitBuilders.EventBuilder event = AnalyticsTracker.newEventBuilder();
        // The searchType parameter shadows the field, so this switch reads the value the finished
        // task reports.
        switch (searchType) {
            case 0: {
                // nothing to do
            }
            break;
            case 1: {
                // product names
                event.setAction(getString(R.string.ga_action_performSearch))
                        .setLabel(getString(R.string.ga_label_product))
                        .setValue(c.getCount())
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod), fromRecentSearches ? getString(R.string.ga_dimension_searchMethod_recentSearch) : getString(R.string.ga_dimension_searchMethod_searchResult))
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), queryText);
                AnalyticsTracker.sendEvent(getActivity(), event);

                // The subheader is made visible only when rows exist; nothing here hides it again
                // for an empty result.
                if (c.getCount() > 0) {
                    View subheader = getView().findViewById(R.id.search_results_subheader_layout);
                    subheader.setVisibility(View.VISIBLE);
                    TextView subheaderLabel = subheader.findViewById(R.id.search_results_subheader_item_text);
                    TextView subheaderGroupSize = subheader.findViewById(R.id.search_results_subheader_section_size);
                    subheaderLabel.setText(R.string.search_group_header_products);
                    subheaderGroupSize.setText(String.valueOf(c.getCount()));

                }
                // A CursorAdapter closes the cursor it replaces, so each new result releases the
                // previous one; the adapter is then set on the list.
                productAdapter.changeCursor(c);
                resultsList.setAdapter(productAdapter);
            }
            break;
            case 2: {
                // classification names
                if (c.getCount() > 0) {
                    View subheader = getView().findViewById(R.id.search_results_subheader_layout);
                    subheader.setVisibility(View.VISIBLE);
                    TextView subheaderLabel = subheader.findViewById(R.id.search_results_subheader_item_text);
                    TextView subheaderGroupSize = subheader.findViewById(R.id.search_results_subheader_section_size);
                    subheaderLabel.setText(R.string.search_group_header_classifications);
                    subheaderGroupSize.setText(String.valueOf(c.getCount()));

                }
                // Unlike type 1, the subheader is set before the event is sent; the event carries
                // the same fields, with the classification label.
                event.setAction(getString(R.string.ga_action_performSearch))
                        .setLabel(getString(R.string.ga_label_classification))
                        .setValue(c.getCount())
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod), fromRecentSearches ? getString(R.string.ga_dimension_searchMethod_recentSearch) : getString(R.string.ga_dimension_searchMethod_searchResult))
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), queryText);
                AnalyticsTracker.sendEvent(getActivity(), event);

                classificationAdapter.changeCursor(c);
                resultsList.setAdapter(classificationAdapter);
            }
            break;
            case 3: {
                // products in a classification, no analytics event

                if (c.getCount() > 0) {
                    View subheader = getView().findViewById(R.id.search_results_subheader_layout);
                    subheader.setVisibility(View.VISIBLE);
                    TextView subheaderLabel = subheader.findViewById(R.id.search_results_subheader_item_text);
                    TextView subheaderGroupSize = subheader.findViewById(R.id.search_results_subheader_section_size);
                    subheaderLabel.setText(R.string.search_group_header_products);
                    subheaderGroupSize.setText(String.valueOf(c.getCount()));

                }
                productAdapter.changeCursor(c);
                resultsList.setAdapter(productAdapter);
            }
            break;
            // Reports the product label and always the search-result method, whatever
            // fromRecentSearches says, and lists rows with the manufacturer adapter.
            case 4: {
                // manufacturers
                event.setAction(getString(R.string.ga_action_performSearch))
                        .setLabel(getString(R.string.ga_label_product))
                        .setValue(c.getCount())
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod), getString(R.string.ga_dimension_searchMethod_searchResult))
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), queryText);
                AnalyticsTracker.sendEvent(getActivity(), event);

                if (c.getCount() > 0) {
                    View subheader = getView().findViewById(R.id.search_results_subheader_layout);
                    subheader.setVisibility(View.VISIBLE);
                    TextView subheaderLabel = subheader.findViewById(R.id.search_results_subheader_item_text);
                    TextView subheaderGroupSize = subheader.findViewById(R.id.search_results_subheader_section_size);
                    subheaderLabel.setText(R.string.search_group_header_manufacturers);
                    subheaderGroupSize.setText(String.valueOf(c.getCount()));

                }
                manufacturerAdapter.changeCursor(c);
                resultsList.setAdapter(manufacturerAdapter);
            }
            break;
            // Sends the same event as type 4, but with "na" as the search string when queryText is
            // null, then shows the rows with the duplicates adapter.
            case 5: {
                // results for duplicate products
                event.setAction(getString(R.string.ga_action_performSearch))
                        .setLabel(getString(R.string.ga_label_product))
                        .setValue(c.getCount())
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchMethod), getString(R.string.ga_dimension_searchMethod_searchResult))
                        .setCustomDimension(getResources().getInteger(R.integer.ga_dimension_searchString), queryText == null ? "na" : queryText);
                AnalyticsTracker.sendEvent(getActivity(), event);

                if (c.getCount() > 0) {
                    View subheader = getView().findViewById(R.id.search_results_subheader_layout);
                    subheader.setVisibility(View.VISIBLE);
                    TextView subheaderLabel = subheader.findViewById(R.id.search_results_subheader_item_text);
                    TextView subheaderGroupSize = subheader.findViewById(R.id.search_results_subheader_section_size);
                    subheaderLabel.setText(R.string.search_group_header_products);
                    subheaderGroupSize.setText(String.valueOf(c.getCount()));
                }
                // As in the other modes, swapping the cursor also closes the previous one held by
                // this adapter.
                duplicatesAdapter.changeCursor(c);
                resultsList.setAdapter(duplicatesAdapter);
            }
            break;
            default:
                break;
        }
    }
}
