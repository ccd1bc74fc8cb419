/*
 * Exercises the adverse reactions screens with the sample database. Each test signs in, installs
 * the sample data, resets the SortFilter singleton (which outlives a test) and opens the builder
 * from home. Drugs are added through the search suggestions, filters are set by tapping
 * expandable-list rows, and the expected counts count reaction-drug pairs: Amoxicillin has Nausea,
 * Rash, Anaphylaxis, Diarrhea and Stevens-Johnson syndrome (5), and Warfarin adds Nausea, Rash and
 * Hemorrhage for 8.
 */
package com.valronor.elseviercp.adr;

import static android.os.Looper.getMainLooper;
import static com.valronor.elseviercp.TestSupport.click;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static com.valronor.elseviercp.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.adr.SortFilter;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.adr.AdrReportFragment;
import com.valronor.elseviercp.ui.adr.AdverseReactionDetailFragment;
import com.valronor.elseviercp.ui.adr.AdverseReactionsFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographIndexFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A fixed 360x760 dp screen gives the lists a definite size, so the rows that getChildAt looks up
 * below are laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class AdverseReactionsTest {

    private MainActivity activity;

    @Before
    public void openBuilder() {
        TestSupport.signIn(context());
        TestSupport.installSampleDb(context());
        // The sort and filter settings live for the whole process.
        SortFilter.getInstance(context()).reset(context());
        activity = TestSupport.launch().get();
        TestSupport.clickId(activity, R.id.home_adr);
        assertTrue(current(activity) instanceof AdverseReactionsFragment);
    }

    /** Types the name and picks the suggestion of that type (0 adult, 1 pediatric). */
    private void add(String name, int type) {
        ((TextView) activity.findViewById(R.id.search_field)).setText(name.substring(0, 4).toLowerCase());
        // Typing takes the first four letters in lower case, e.g. "amox" for Amoxicillin, so a
        // name shorter than four characters throws. This idle lets the suggestion search fill the
        // list.
        idle();
        pick(name, type);
        // The second idle lets the count query started by the pick finish, so the button shows the
        // new total.
        idle();
    }

    /** Taps the shown suggestion; the count query it starts is left running. */
    private void pick(String name, int type) {
        ListView list = activity.findViewById(R.id.suggestions);
        // Matches both the name and the MonographType string ("0" or "1") and taps the first
        // match; if nothing matches, the test fails.
        for (int i = 0; i < list.getCount(); i++) {
            com.valronor.elseviercp.pojo.MonographSearchObject item = (com.valronor.elseviercp.pojo.MonographSearchObject) list.getItemAtPosition(i);
            if (item.Name.equals(name) && item.MonographType.equals(Integer.toString(type))) {
                // No row view is passed; only the position reaches the click handling.
                list.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError("no suggestion " + name);
    }

    private String button() {
        return ((Button) activity.findViewById(R.id.btn_view_reactions)).getText().toString();
    }

    private ExpandableListView builder() {
        return activity.findViewById(R.id.builder);
    }

    /** Taps a row of an expandable list: a group header (child -1) or a child. */
    private static void tap(ExpandableListView list, int group, int child) {
        long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
                : ExpandableListView.getPackedPositionForChild(group, child);
        // The flat position also counts the children of expanded groups, and getChildAt needs it
        // relative to the first visible row.
        int position = list.getFlatListPosition(packed);
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        idle();
    }

    /** Texts of the report rows, headers and drug rows alike. */
    private List<String> reportRows() {
        ListView list = activity.findViewById(R.id.listView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Passing null as convertView builds a new row for every position, so rows that are
            // off screen are read too.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        }
        return rows;
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private void viewReactions() {
        TestSupport.clickId(activity, R.id.btn_view_reactions);
        assertTrue(current(activity) instanceof AdrReportFragment);
    }

    @Test
    public void pickingDrugsCountsTheirReactions() {
        add("Amoxicillin", 0);
        // Five pairs from Amoxicillin alone; Warfarin's three raise the total to eight.
        assertEquals("View 5 reactions", button());
        add("Warfarin", 0);
        assertEquals("View 8 reactions", button());
    }

    @Test
    public void builderSortAndFiltersChangeTheCount() {
        add("Amoxicillin", 0);
        add("Warfarin", 0);
        // Expands group 2 first so its children are rows that can be tapped.
        tap(builder(), 2, -1);
        tap(builder(), 2, 2);
        assertTrue(SortFilter.getInstance(context()).hasFilters());
        // With the filter from child 2 (the report later shows its chip as Common), only Nausea
        // and Diarrhea for Amoxicillin and Hemorrhage for Warfarin remain, giving 3.
        assertEquals("View 3 reactions", button());
        // Tapping child 1 of the same group brings the count back to 8, so this undoes the filter.
        tap(builder(), 2, 1);
        assertEquals("View 8 reactions", button());
    }

    @Test
    public void swipeRemovesADrugAndClearAllEmptiesTheReport() {
        add("Amoxicillin", 0);
        add("Warfarin", 0);
        ExpandableListView list = builder();
        // Child 1 of group 0 is the second drug added, Warfarin; the count of 5 afterwards is
        // Amoxicillin's alone.
        View row = list.getChildAt(list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)) - list.getFirstVisiblePosition());
        swipe(row);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("View 5 reactions", button());

        TestSupport.clickId(activity, R.id.btn_clear_all);
        // The most recent alert is the clear-all confirmation.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.builder_view).getVisibility());
    }

    @Test
    public void clearingWhileTheCountRunsKeepsTheEmptyState() {
        add("Amoxicillin", 0);
        ((TextView) activity.findViewById(R.id.search_field)).setText("warf");
        // The suggestions for Warfarin are in place before the serial executor is blocked.
        idle();
        // The count query of the next pick waits behind this on the serial executor.
        CountDownLatch hold = new CountDownLatch(1);
        // This task occupies the serial executor and a pool thread until hold is counted down.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        pick("Warfarin", 0);
        // Only the main looper is drained from here until the release, because TestSupport.idle
        // would wait out its 20 s cap while the blocked task keeps the pool busy.
        activity.findViewById(R.id.btn_clear_all).performClick();
        shadowOf(getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The count result arrives only after the list was cleared; the assertions check that it
        // does not bring the builder back.
        hold.countDown();
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_text).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.builder_view).getVisibility());
    }

    private void swipe(View row) {
        TestSupport.swipe(activity, row);
    }

    @Test
    public void reportShowsOrderHeadersAndFilterChips() {
        add("Amoxicillin", 0);
        add("Warfarin", 0);
        tap(builder(), 2, -1);
        tap(builder(), 2, 2);
        viewReactions();
        // The title counts the 3 pairs left under the filter; each drug row under a reaction is
        // one pair.
        assertEquals("3 reactions", title());
        assertEquals("Sorted by frequency", ((TextView) activity.findViewById(R.id.adr_report_sortby_textview)).getText().toString());
        // The frequency counts the drugs that list the term at all, whatever the filters.
        assertEquals("[2 of these drugs may cause:, Nausea, Amoxicillin, "
                + "1 of these drugs may cause:, Diarrhea, Amoxicillin, Hemorrhage, Warfarin]", reportRows().toString());
        ViewGroup chips = activity.findViewById(R.id.adr_report_current_filters_contentview);
        assertEquals(1, chips.getChildCount());
        assertEquals("Common", ((TextView) chips.getChildAt(0).findViewById(R.id.adr_active_filter_selection_textview)).getText().toString());

        // Deleting the only chip removes the filter, restoring all 8 pairs and both drugs under
        // Nausea and Rash.
        click(chips.getChildAt(0).findViewById(R.id.adr_active_filter_delete_button));
        assertEquals(0, chips.getChildCount());
        assertEquals("8 reactions", title());
        assertEquals("[2 of these drugs may cause:, Nausea, Amoxicillin, Warfarin, Rash, Amoxicillin, Warfarin, "
                + "1 of these drugs may cause:, Anaphylaxis, Amoxicillin, Diarrhea, Amoxicillin, Hemorrhage, Warfarin, "
                + "Stevens-Johnson syndrome, Amoxicillin]", reportRows().toString());
    }

    @Test
    public void refineSortsFiltersAndResets() {
        add("Amoxicillin", 0);
        add("Warfarin", 0);
        viewReactions();
        TestSupport.clickId(activity, R.id.adr_report_refine_button);
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        ExpandableListView options = dialog.findViewById(R.id.sort_filters_listview);
        TextView sortedBy = activity.findViewById(R.id.adr_report_sortby_textview);

        String[] firstHeaders = {"2 of these drugs may cause:", "A", "Severe", "Common", "Rapid"};
        String[] sorts = {"frequency", "name", "severity", "incidence", "onset"};
        // Tapping from child 4 down to child 0 leaves the default frequency sort selected at the
        // end; each sort changes the first report row but never the count.
        for (int sort = 4; sort >= 0; sort--) {
            tap(options, 0, sort);
            assertEquals("Sorted by " + sorts[sort], sortedBy.getText().toString());
            assertEquals(firstHeaders[sort], reportRows().get(0));
            assertEquals("8 reactions", title());
        }

        tap(options, 1, 4);   // incidence: rare
        // Each further filter narrows the previous result: 3, then 2, then 1, leaving
        // Stevens-Johnson syndrome under its header.
        assertEquals("3 reactions", title());
        tap(options, 1, 8);   // severity: severe
        assertEquals("2 reactions", title());
        tap(options, 1, 15);  // onset: delayed
        assertEquals("1 reaction", title());
        assertEquals("Stevens-Johnson syndrome", reportRows().get(1));

        // The reset button sits in the filter group's header row and clears all three filters at
        // once.
        click(options.getChildAt(options.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(1))
                - options.getFirstVisiblePosition()).findViewById(R.id.cell_reset_button));
        assertEquals("8 reactions", title());
    }

    @Test
    public void drugRowOpensDetailAndItsMonograph() {
        // The pediatric entry (type 1) has only Diarrhea and Rash, both under the single-drug
        // header.
        add("Amoxicillin", 1);
        viewReactions();
        List<String> rows = reportRows();
        assertEquals("[1 of these drugs may cause:, Diarrhea, Amoxicillin, Rash, Amoxicillin]", rows.toString());
        ListView list = activity.findViewById(R.id.listView);
        // Position 2 is the Amoxicillin row under Diarrhea, after the header at 0 and Diarrhea at
        // 1.
        list.performItemClick(list.getChildAt(2 - list.getFirstVisiblePosition()), 2, 0);
        idle();
        assertTrue(current(activity) instanceof AdverseReactionDetailFragment);
        assertEquals("Amoxicillin", ((TextView) activity.findViewById(R.id.adr_detail_monograph_textview)).getText().toString());
        assertEquals("Diarrhea", ((TextView) activity.findViewById(R.id.adr_detail_reaction_text_view)).getText().toString());
        assertEquals("Diarrhea is common in children (sample).",
                ((TextView) activity.findViewById(R.id.adr_detail_description_text_view)).getText().toString().trim());
        TableLayout table = activity.findViewById(R.id.adr_detail_table_layout);
        // A header row plus one data row of severity, incidence and onset.
        assertEquals(2, table.getChildCount());
        TableRow row = (TableRow) table.getChildAt(1);
        assertEquals("Mild", ((TextView) row.getChildAt(0)).getText().toString());
        assertEquals("Common", ((TextView) row.getChildAt(1)).getText().toString());
        assertEquals("Early", ((TextView) row.getChildAt(2)).getText().toString());

        TestSupport.clickId(activity, R.id.adr_detail_monograph_button);
        assertTrue(current(activity) instanceof MonographIndexFragment);
        // The monograph opened is the pediatric Amoxicillin entry the detail came from, CpNum 1 of
        // type 1.
        Monograph monograph = (Monograph) current(activity).getArguments().getSerializable("MonographKey");
        assertEquals("1", monograph.CpNum);
        assertEquals("1", monograph.MonographType);
    }

    @Test
    public void leavingADetailBeforeItsTableLoads() {
        add("Amoxicillin", 1);
        viewReactions();
        ListView list = activity.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(2 - list.getFirstVisiblePosition()), 2, 0);
        // The screen opens and goes back before the table query's result is delivered.
        activity.getSupportFragmentManager().executePendingTransactions();
        assertTrue(current(activity) instanceof AdverseReactionDetailFragment);
        activity.onBackPressed();
        activity.getSupportFragmentManager().executePendingTransactions();
        // The idle delivers the table result only after the detail screen has gone; the report
        // must still be current afterwards.
        idle();
        assertTrue(current(activity) instanceof AdrReportFragment);
    }
}
