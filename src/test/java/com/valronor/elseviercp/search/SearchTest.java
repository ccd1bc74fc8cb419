/*
 * Robolectric tests that drive the Search tab and the result screens it opens through their views,
 * on the sample content, and check what each screen shows and which fragment and arguments it
 * opens next. Every test starts with a fresh activity that is signed in, has the sample databases
 * and shows the Search tab. The helpers at the end act as a user does: they type into the field,
 * press the keyboard's search key, tap list rows and press back, then let queued work run before
 * reading the screen. Rows are read by the name text view each row layout has, and result groups
 * as "title count". Tests wait on the visible state rather than on timing.
 */
package com.valronor.elseviercp.search;

import static com.valronor.elseviercp.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.*;

import androidx.fragment.app.Fragment;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.*;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.MainTab;
import com.valronor.elseviercp.ui.custom.ClearableEditText;
import com.valronor.elseviercp.ui.search.*;
import com.valronor.elseviercp.ui.search.monograph.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.*;

/** The Search tab and the result screens it opens, on the sample content. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Created fresh by openSearchTab before every test. All helpers find their views through it,
     * so they always read the current screen.
     */
    private MainActivity activity;

    /**
     * Signing in and installing the sample database must come before launch; without them
     * StartTest shows the app opening on login or on the first-time download instead. The wait
     * ends only once the Search fragment is current and its list has an adapter, because the tests
     * read rows straight away.
     */
    @Before
    public void openSearchTab() {
        TestSupport.signIn(context());
        TestSupport.installSampleDb(context());
        activity = TestSupport.launch().get();
        click(activity.bottomNav.getChildAt(MainTab.SEARCH_TAB.index));
        waitFor(() -> current(activity) instanceof SearchFragment && list().getAdapter() != null);
    }

    /**
     * Entering "amox" stores a recent monograph search, and an empty field shows recents instead
     * of suggestions. Recents are kept per scope, so the product scope lists none even though a
     * monograph query was just entered.
     */
    @Test
    public void q1ScopesShowTheirRecentSearches() {
        enter("amox");
        back();
        type("");
        waitFor(() -> rows(list()).contains("amox"));
        assertEquals(activity.getString(R.string.hint_monograph), field().getHint().toString());
        assertEquals("Recent monograph searches", text(R.id.search_recent_searches_title_text));
        assertEquals("Search", activity.getSupportActionBar().getTitle().toString());

        click(activity.findViewById(R.id.search_tab_bar_product_button));
        waitFor(() -> list().getAdapter().getCount() == 0);
        assertTrue(activity.findViewById(R.id.search_tab_bar_product_button).isSelected());
        assertEquals("Search products", field().getHint().toString());
        assertEquals("Recent product searches", text(R.id.search_recent_searches_title_text));
        assertEquals("No recent searches", text(R.id.listview_empty_textview));
    }

    /**
     * "amox" highlights characters 0 to 4 of the first name. The two-letter "am" gives no
     * suggestions and leaves the recents header showing. "sunny's" highlights 0 to 7, seven
     * characters counting the apostrophe. The query is also stored and shown back as typed, as a
     * single recent row.
     */
    @Test
    public void q2TypeAheadHighlightsAndKeepsApostrophes() {
        type("amox");
        waitFor(() -> rows(list()).contains("Amoxisamp (Amoxicillin)"));
        assertEquals(Arrays.asList("Amoxicillin", "Amoxicillin", "Amoxisamp (Amoxicillin)", "Amoxisamp (Amoxicillin)"),
                rows(list()));
        assertHighlight(row(list(), 0, R.id.monograph_search_item_name), 0, 4);
        assertTrue(Arrays.asList(typeLabel(0), typeLabel(1)).containsAll(Arrays.asList("Adult Monograph", "Pediatric Monograph")));

        type("am");
        waitFor(() -> rows(list()).isEmpty());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_recent_searches_title).getVisibility());

        click(activity.findViewById(R.id.search_tab_bar_product_button));
        type("sunny's");
        waitFor(() -> rows(list()).contains("Sunny's Vitamin D3"));
        assertHighlight(row(list(), 0, R.id.search_suggestion_item_text), 0, 7);

        enter("sunny's");
        assertTrue(current(activity) instanceof SearchResultsFragment);
        waitFor(() -> rows(resultsList()).contains("Sunny's Vitamin D3"));
        assertEquals("Results for sunny's", text(R.id.search_results_list_title_textview));
        back();
        type("");
        waitFor(() -> rows(list()).contains("sunny's"));
        assertEquals(1, rows(list()).size());
        assertEquals("Search products", field().getHint().toString());
        assertEquals("Recent product searches", text(R.id.search_recent_searches_title_text));
    }

    /**
     * Each header shows the full group size, so "Monographs 8" has only six child rows (five
     * monographs and "Show all") until that last row is tapped. With Contraindications off and
     * Adult only, the monograph count drops from 8 to 6 and the contraindication group disappears.
     * The first remaining monograph then opens with type "0".
     */
    @Test
    public void q3EnterShowsGroupedResultsAndTheFilterChangesThem() {
        enter("in");
        Fragment results = current(activity);
        assertTrue(results instanceof MonographSearchResultsFragment);
        assertEquals("in", results.getArguments().getString("QUERY_TEXT"));
        waitFor(() -> groups().size() == 4);
        assertEquals(Arrays.asList("Monographs 8", "Indications 1", "Contraindications 4", "Adverse reactions 1"), groups());
        assertEquals("Results for in", text(R.id.search_results_list_title_textview));
        // Monographs are capped at 6 rows, the last being "Show all".
        assertEquals("Show all Monographs", textIn(childView(0, 5), R.id.search_monograph_show_all_text));
        clickChild(0, 5);
        assertEquals(8, elv().getExpandableListAdapter().getChildrenCount(0));

        shadowOf(activity).clickMenuItem(R.id.action_filter_monograph_results);
        idle();
        assertTrue(current(activity) instanceof MonographFilterFragment);
        ListView filters = activity.findViewById(R.id.monograph_search_results_filters_list_view);
        filters.performItemClick(null, 3, 3); // Contraindications off
        filters.performItemClick(null, 7, 7); // Adult only
        click(activity.findViewById(R.id.search_results_monograph_apply_filter));
        assertTrue(current(activity) instanceof MonographSearchResultsFragment);
        waitFor(() -> groups().size() == 3);
        assertEquals(Arrays.asList("Monographs 6", "Indications 1", "Adverse reactions 1"), groups());
        clickChild(0, 0);
        waitFor(() -> current(activity) instanceof MonographIndexFragment);
        assertEquals("0", monograph().MonographType);
    }

    /**
     * "lyme" gives one group whose first child is a term. Opening it passes the term's
     * MonographSearchObject, with GsTermId 102, to MonographResultsFragment. The label on a child
     * row must match the type of the monograph it opens, read through monographTypeToString.
     */
    @Test
    public void q4TermResultsListTheirMonographsAndOpenOne() {
        enter("lyme");
        waitFor(() -> groups().size() == 1);
        clickChild(0, 0);
        Fragment terms = current(activity);
        assertTrue(terms instanceof MonographResultsFragment);
        MonographSearchObject term = (MonographSearchObject) terms.getArguments().getSerializable("MonographSearchObjectKey");
        assertEquals("102", term.GsTermId);
        waitFor(() -> groups().size() == 1);
        assertEquals(Arrays.asList(activity.getString(R.string.monograph_indications_offlabel) + " 2"), groups());
        assertEquals("Results for Lyme disease", text(R.id.monograph_group_list_title_textview));

        String label = textIn(childView(0, 1), R.id.monograph_search_item_type);
        clickChild(0, 1);
        waitFor(() -> current(activity) instanceof MonographIndexFragment);
        assertEquals("1", monograph().CpNum);
        assertEquals(label, MonographSearchObject.monographTypeToString[Integer.parseInt(monograph().MonographType)]);
    }

    @Test
    public void indicationTermListsOnlyTheMonographTypesThatCarryIt() {
        // Pharyngitis is an indication of the adult Amoxicillin monograph only.
        type("pharyn");
        waitFor(() -> rows(list()).contains("Pharyngitis"));
        tap(list(), 0);
        waitFor(() -> groups().size() == 1);
        assertEquals(Arrays.asList("Labeled indications 1"), groups());
        assertEquals("Adult Monograph", textIn(childView(0, 0), R.id.monograph_search_item_type));
    }

    @Test
    public void leavingTermResultsBeforeTheyLoadKeepsTheAppRunning() {
        // One contraindication term and one indication term; q6 and the Pharyngitis test show them
        // opening those two kinds of group.
        for (String[] term : new String[][] {{"penicillin hyp", "Penicillin hypersensitivity"}, {"pharyn", "Pharyngitis"}}) {
            type(term[0]);
            waitFor(() -> rows(list()).contains(term[1]));
            // Back before the first query's result arrives: the screen is gone when it does.
            list().performItemClick(list().getAdapter().getView(0, null, list()), 0, 0);
            // The transaction is committed without running the main looper, so the term query
            // started by the click has not yet delivered its result.
            activity.getSupportFragmentManager().executePendingTransactions();
            assertTrue(current(activity) instanceof MonographResultsFragment);
            activity.onBackPressed();
            activity.getSupportFragmentManager().executePendingTransactions();
            // Only now does queued work run, so the term result arrives after back has removed its
            // screen. The test passes if nothing throws and the Search screen is current.
            idle();
            assertTrue(current(activity) instanceof SearchFragment);
        }
    }

    /**
     * Builds recents holding a typed query ("amox", no type label) and a tapped term (with a
     * label). The term row is then built into the query row's view, so its label must be made
     * visible again rather than left hidden.
     */
    @Test
    public void recycledRecentRowShowsItsTypeLabel() {
        enter("amox");
        back();
        type("penicillin hyp");
        waitFor(() -> rows(list()).contains("Penicillin hypersensitivity"));
        tap(list(), 0);
        back();
        type("");
        waitFor(() -> rows(list()).containsAll(Arrays.asList("amox", "Penicillin hypersensitivity")));
        // The typed query's row (no label), recycled for the term's row as a scrolling list does.
        ListAdapter adapter = list().getAdapter();
        View row = adapter.getView(rows(list()).indexOf("amox"), null, list());
        row = adapter.getView(rows(list()).indexOf("Penicillin hypersensitivity"), row, list());
        assertEquals(View.VISIBLE, row.findViewById(R.id.monograph_search_item_type).getVisibility());
    }

    /**
     * The row names CpNum 99, which the sample content does not have. Switching to the product
     * scope and back reloads the monograph recents so the inserted row appears. Tapping it must
     * show the error dialog and stay on Search.
     */
    @Test
    public void recentMonographNoLongerInTheContentShowsAnError() {
        DatabaseManager.getDatabase(context(), "SecondaryDB.db").execSQL("INSERT INTO RecentMonographSearches"
                + " (TableName, Name, CpNum, MonographType) VALUES ('Monograph', 'Withdrawn drug', 99, '0')");
        click(activity.findViewById(R.id.search_tab_bar_product_button));
        click(activity.findViewById(R.id.search_tab_bar_monograph_button));
        waitFor(() -> rows(list()).contains("Withdrawn drug"));
        tap(list(), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.settings_something_went_wrong), shadowOf(dialog).getMessage().toString());
        assertTrue(current(activity) instanceof SearchFragment);
    }

    /**
     * A classification row opens SEARCH_TYPE 3 with the class id "7001" as its query, not the
     * name. Tapping Amoxisamp opens SEARCH_TYPE 4, which lists manufacturers. A manufacturer then
     * opens the monograph container with both the monograph (CpNum 1) and the chosen product
     * (1001).
     */
    @Test
    public void q5ClassificationDrillsDownToTheMonograph() {
        click(activity.findViewById(R.id.search_tab_bar_classification_button));
        type("penicil");
        waitFor(() -> rows(list()).contains("Penicillins"));
        tap(list(), 0);
        Bundle args = current(activity).getArguments();
        assertEquals(3, args.getInt("SEARCH_TYPE"));
        assertEquals("7001", args.getString("QUERY_TEXT"));
        waitFor(() -> rows(resultsList()).size() == 2);
        assertEquals(Arrays.asList("Amoxicillin", "Amoxisamp"), rows(resultsList()));

        tap(resultsList(), 1);
        assertEquals(4, current(activity).getArguments().getInt("SEARCH_TYPE"));
        waitFor(() -> rows(resultsList()).contains("Sample Pharma Inc"));
        tap(resultsList(), 0);
        waitFor(() -> current(activity) instanceof MonographContainerFragment);
        args = current(activity).getArguments();
        assertEquals("1", ((Monograph) args.getSerializable("MONOGRAPH_KEY")).CpNum);
        assertEquals("1001", ((Product) args.getSerializable("SELECTED_PRODUCT_DETAIL_KEY")).ProductId);
    }

    /**
     * The visible products text on the Warfasamp manufacturer row marks that it has several
     * identical products. Tapping it opens SEARCH_TYPE 5 with those two. The unit-dose one opens
     * the container with product 1004.
     */
    @Test
    public void q5IdenticalProductsGoToDuplicates() {
        click(activity.findViewById(R.id.search_tab_bar_product_button));
        type("warfa");
        waitFor(() -> rows(list()).contains("Warfasamp"));
        tap(list(), 0);
        waitFor(() -> rows(resultsList()).contains("Sample Pharma Inc"));
        assertEquals(View.VISIBLE, row(resultsList(), 0, R.id.search_suggestion_products_textview).getVisibility());
        tap(resultsList(), 0);
        assertEquals(5, current(activity).getArguments().getInt("SEARCH_TYPE"));
        waitFor(() -> rows(resultsList()).size() == 2);
        tap(resultsList(), rows(resultsList()).indexOf("Warfasamp 5 mg oral tablet, unit dose"));
        waitFor(() -> current(activity) instanceof MonographContainerFragment);
        assertEquals("1004", ((Product) current(activity).getArguments().getSerializable("SELECTED_PRODUCT_DETAIL_KEY")).ProductId);
    }

    /**
     * A product with no monograph opens ProductDetailFragment, with the product under "ProductKey"
     * instead of in the monograph container.
     */
    @Test
    public void q5ProductWithoutMonographOpensProductDetail() {
        click(activity.findViewById(R.id.search_tab_bar_product_button));
        type("vitamin d");
        waitFor(() -> rows(list()).contains("Vitamin D3"));
        tap(list(), rows(list()).indexOf("Vitamin D3"));
        waitFor(() -> rows(resultsList()).contains("Sample Pharma Inc"));
        tap(resultsList(), 0);
        assertTrue(current(activity) instanceof ProductDetailFragment);
        assertEquals("1008", ((Product) current(activity).getArguments().getSerializable("ProductKey")).ProductId);
    }

    /**
     * The type label on the tapped suggestion is kept in the recent row, and reopening that recent
     * gives the same monograph type. A term suggestion opens its grouped results. A product recent
     * reruns the product search with its name as QUERY_TEXT.
     */
    @Test
    public void q6SuggestionsAndRecentsOpenWhatTheyName() {
        type("amox");
        waitFor(() -> rows(list()).contains("Amoxicillin"));
        String label = typeLabel(1);
        tap(list(), 1);
        waitFor(() -> current(activity) instanceof MonographIndexFragment);
        String type = monograph().MonographType;
        assertEquals(label, MonographSearchObject.monographTypeToString[Integer.parseInt(type)]);
        back();
        assertEquals("View last monograph", text(R.id.button_view_last_session_text));
        type("");
        waitFor(() -> rows(list()).contains("Amoxicillin"));
        assertEquals(label, typeLabel(0));
        tap(list(), 0);
        waitFor(() -> current(activity) instanceof MonographIndexFragment);
        assertEquals(type, monograph().MonographType);

        back();
        type("penicillin hyp");
        waitFor(() -> rows(list()).contains("Penicillin hypersensitivity"));
        tap(list(), 0);
        assertTrue(current(activity) instanceof MonographResultsFragment);
        waitFor(() -> groups().size() == 1);
        assertEquals(Arrays.asList("Absolute contraindications 2"), groups());

        back();
        click(activity.findViewById(R.id.search_tab_bar_product_button));
        type("lisis");
        waitFor(() -> rows(list()).contains("Lisisamp"));
        tap(list(), 0);
        back();
        type("");
        waitFor(() -> rows(list()).contains("Lisisamp"));
        tap(list(), 0);
        assertEquals("Lisisamp", current(activity).getArguments().getString("QUERY_TEXT"));
        waitFor(() -> rows(resultsList()).size() == 2);
        assertEquals(Arrays.asList("Demo Generics LLC", "Old Labs Co"), rows(resultsList()));
    }

    @Test
    public void q7ClearRecentsClearButtonAndLastSearch() {
        enter("warfarin");
        back();
        type("");
        waitFor(() -> rows(list()).contains("warfarin"));
        // The clock advances 400 ms so that work posted to the main looper with a delay runs
        // before the last-session button's visibility is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_view_last_session).getVisibility());
        assertEquals("View last search results", text(R.id.button_view_last_session_text));
        click(activity.findViewById(R.id.button_view_last_session));
        assertTrue(current(activity) instanceof MonographSearchResultsFragment);
        assertEquals("warfarin", current(activity).getArguments().getString("QUERY_TEXT"));
        back();

        type("amox");
        waitFor(() -> rows(list()).contains("Amoxicillin"));
        // The field's clear action must empty the text and bring the recents back, just as typing
        // an empty string does.
        field().clear();
        waitFor(() -> rows(list()).contains("warfarin"));
        assertEquals("", field().getText().toString());

        ListAdapter withFooter = list().getAdapter();
        // The clear-recents footer is the adapter's last position. rows() skips it because it has
        // none of the name views.
        int footer = withFooter.getCount() - 1;
        View footerView = withFooter.getView(footer, null, list());
        assertEquals("Clear recent monograph searches", textIn(footerView, R.id.clear_recent_searches_textview));
        list().performItemClick(footerView, footer, footer);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Clear all recent searches?", shadowOf(dialog).getMessage().toString());
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        waitFor(() -> list().getAdapter().getCount() == 0);
        assertEquals("No recent searches", text(R.id.listview_empty_textview));
    }

    /**
     * The empty list's text tells the two cases apart: "No search results" for a query with no
     * matches, "No recent searches" for empty recents. An entered query with no matches gives zero
     * groups and a quoted message, in the classification scope as well.
     */
    @Test
    public void q8NothingFoundSaysSo() {
        type("zzz");
        waitFor(() -> "No search results".equals(text(R.id.listview_empty_textview)));
        assertEquals(0, list().getAdapter().getCount());

        enter("zzz");
        waitFor(() -> text(R.id.search_results_list_title_textview).startsWith("No results"));
        assertEquals("No results found for 'zzz'", text(R.id.search_results_list_title_textview));
        assertEquals(0, elv().getExpandableListAdapter().getGroupCount());

        back();
        click(activity.findViewById(R.id.search_tab_bar_classification_button));
        enter("zzz");
        waitFor(() -> text(R.id.search_results_list_title_textview).startsWith("No results"));
        assertEquals("No results found for 'zzz'", text(R.id.search_results_list_title_textview));
    }

    // --- helpers: the screen as the user sees it ---

    private Monograph monograph() {
        // Returns null when the current screen has no "MonographKey" argument, so callers first
        // wait for MonographIndexFragment.
        return (Monograph) current(activity).getArguments().getSerializable("MonographKey");
    }

    private ClearableEditText field() {
        return activity.findViewById(R.id.search_search_view);
    }

    /**
     * The Search screen's suggestion and recents list. It is null once a result screen has
     * replaced it, and rows() then gives an empty list.
     */
    private ListView list() {
        return activity.findViewById(R.id.search_list_view);
    }

    /**
     * The list on the flat result screens (classification, manufacturers, duplicates); null
     * elsewhere.
     */
    private ListView resultsList() {
        return activity.findViewById(R.id.search_results_list_view);
    }

    /**
     * Grouped monograph search results and term results use different view ids. The first found is
     * returned, or null when neither screen is showing.
     */
    private ExpandableListView elv() {
        View v = activity.findViewById(R.id.monograph_search_results_list_view);
        return (ExpandableListView) (v != null ? v : activity.findViewById(R.id.monographs_group_list));
    }

    /**
     * Gives "" when the view is not on screen, so waitFor conditions can poll before a screen
     * exists. q8 relies on this before the results title appears.
     */
    private String text(int id) {
        View screen = activity.findViewById(android.R.id.content);
        return screen.findViewById(id) == null ? "" : textIn(screen, id);
    }

    private void type(String text) {
        // Setting the text runs the field's text listeners. The idle afterwards lets the query
        // work they start finish before the test reads the list.
        field().setText(text);
        idle();
    }

    private void enter(String text) {
        type(text);
        // Acts as the keyboard's search key, which submits the query and opens a results screen
        // rather than suggestions.
        field().onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
    }

    private void back() {
        activity.onBackPressed();
        idle();
    }

    private String typeLabel(int position) {
        // Builds a new row view for the position, with no view to recycle, so the label reflects
        // only that row's data.
        return textIn(list().getAdapter().getView(position, null, list()), R.id.monograph_search_item_type);
    }

    private static String textIn(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static View row(ListView list, int position, int id) {
        return list.getAdapter().getView(position, null, list).findViewById(id);
    }

    /** The names the list shows, without the clear-recents footer. */
    private static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list == null ? null : list.getAdapter();
        if (adapter == null) {
            return names;
        }
        int[] ids = {R.id.monograph_search_item_name, R.id.search_suggestion_item_text,
                R.id.search_suggestion_item_name_long, R.id.search_suggestion_item_name};
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            for (int id : ids) {
                if (row.findViewById(id) != null) {
                    names.add(textIn(row, id));
                    break;
                }
            }
        }
        return names;
    }

    private static void tap(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // Passes the adapter's own item id and a built row view, so listeners get the same
        // arguments as from a real tap.
        list.performItemClick(adapter.getView(position, null, list), position, adapter.getItemId(position));
        idle();
    }

    /** Each group as "title count", as its header shows it. */
    private List<String> groups() {
        List<String> groups = new ArrayList<>();
        ExpandableListView elv = elv();
        ExpandableListAdapter adapter = elv == null ? null : elv.getExpandableListAdapter();
        if (adapter == null) {
            return groups;
        }
        for (int g = 0; g < adapter.getGroupCount(); g++) {
            View header = adapter.getGroupView(g, true, null, elv);
            groups.add(header.<TextView>findViewById(R.id.monograph_search_header_item_text).getText() + " "
                    + header.<TextView>findViewById(R.id.monograph_search_section_size).getText());
        }
        return groups;
    }

    private View childView(int group, int child) {
        ExpandableListAdapter adapter = elv().getExpandableListAdapter();
        // The last-child flag is true only for the final row, as the list itself would pass when
        // building it, so a capped group's "Show all" row is built as shown.
        return adapter.getChildView(group, child, child == adapter.getChildrenCount(group) - 1, null, elv());
    }

    private void clickChild(int group, int child) {
        ExpandableListView elv = elv();
        // performItemClick takes a flat list position, not group and child. With group 0 expanded,
        // its header is flat position 0, so child 5 is flat position 6.
        int flat = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        elv.performItemClick(childView(group, child), flat, elv.getExpandableListAdapter().getChildId(group, child));
        idle();
    }

    /**
     * Exactly one background span must exist; start is inclusive and end exclusive, so (0, 4)
     * covers the first four characters.
     */
    private static void assertHighlight(View name, int start, int end) {
        Spanned text = (Spanned) ((TextView) name).getText();
        BackgroundColorSpan[] spans = text.getSpans(0, text.length(), BackgroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(end, text.getSpanEnd(spans[0]));
    }
}
