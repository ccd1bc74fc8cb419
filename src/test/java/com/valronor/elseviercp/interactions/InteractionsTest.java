/*
 * Drives the drug-interaction builder through MainActivity under Robolectric. Each test starts
 * signed in with the sample database and opened on the builder from home, then types, picks
 * suggestions, edits lifestyles, swipes rows or opens results, and asserts on the views on screen.
 * The private helpers share the activity field, and most call idle() after acting so that posted
 * work and fragment changes finish before the next assertion. Rows are found by their label text
 * rather than by index, so the helpers depend on the names the sample database supplies.
 */
package com.valronor.elseviercp.interactions;

import static com.valronor.elseviercp.TestSupport.click;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static com.valronor.elseviercp.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.interactions.InteractionsBuilderFragment;

import com.valronor.elseviercp.ui.interactions.DefinitionsFragment;
import com.valronor.elseviercp.ui.interactions.InteractionDetailsFragment;
import com.valronor.elseviercp.ui.interactions.LifestyleScreen;
import com.valronor.elseviercp.ui.interactions.ResultsScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;


/**
 * Fixes a 360 by 760 dp screen, which decides how many list rows exist as laid-out children for
 * row() to search.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h760dp")
public class InteractionsTest {

    /**
     * Kept so lifecycle steps such as pause and resume can be driven on the same activity later in
     * a test.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Signing in and installing the sample database must happen before launch so MainActivity
     * opens past login with drugs available; the final assert makes every test start on the
     * builder.
     */
    @Before
    public void openBuilder() {
        TestSupport.signIn(context());
        TestSupport.installSampleDb(context());
        controller = TestSupport.launch();
        activity = controller.get();
        TestSupport.clickId(activity, R.id.home_ddi);
        assertTrue(current(activity) instanceof InteractionsBuilderFragment);
    }

    /**
     * Setting the text drives the search filter, and idle() lets the suggestion list update before
     * anything reads it.
     */
    private void type(String text) {
        ((TextView) activity.findViewById(R.id.ddi_search_view)).setText(text);
        idle();
    }

    /**
     * Searches by the name, then walks adapter positions until a row's label matches exactly, so
     * Warfasamp is picked even when Warfarin comes first. The loop has no bound of its own and
     * relies on the name being among the suggestions.
     */
    private void add(String name) {
        type(name);
        ListView list = activity.findViewById(R.id.ddi_suggestions_view);
        int position = 0;
        while (!name.equals(suggestion(list, position))) {
            position++;
        }
        list.performItemClick(null, position, list.getItemIdAtPosition(position));
        idle();
    }

    private static String suggestion(ListView list, int position) {
        // Builds the row from the adapter instead of reading on-screen children, so it works for
        // positions that are not laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.ddi_suggestion_item_text)).getText().toString();
    }

    private String button() {
        return ((Button) activity.findViewById(R.id.ddi_builder_footer_view_interactions_button)).getText().toString();
    }

    /** The on-screen row of a list that shows the text in the given view id. */
    private static View row(ListView list, int textId, String text) {
        // Only children currently laid out are searched, so a row outside the visible area ends in
        // the AssertionError below.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = list.getChildAt(i).findViewById(textId);
            if (label != null && text.equals(label.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    private void tapLifestyle(String name) {
        ListView list = activity.findViewById(R.id.lifestyles_list);
        View row = row(list, R.id.lifestyle_item_text, name);
        // The position comes from the found row itself, so the click matches that row even if the
        // list is scrolled.
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
    }

    /** Drags a builder row sideways, as a finger would. */
    private void swipe(String name) {
        ExpandableListView list = activity.findViewById(R.id.ddi_builder_drug_and_lifestyle_list);
        TestSupport.swipe(activity, row(list, R.id.ddi_builder_drug_and_lifestyle_list_item_text, name));
    }

    private void menu(int id) {
        // Fires the options item through Robolectric's activity shadow, then idles so the
        // resulting screen change completes.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    @Test
    public void typingSuggestsDrugsNotYetAdded() {
        type("war");
        ListView list = activity.findViewById(R.id.ddi_suggestions_view);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals("Warfarin", suggestion(list, 0));
        assertEquals("Warfasamp", suggestion(list, 1));

        add("Warfasamp");
        type("war");
        // Warfarin shares Warfasamp's GpcId, so both are left out now.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ddi_no_results_message).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void addingDrugsCountsInteractions() {
        add("Warfarin");
        add("Ibuprofen");
        // One interaction for the pair; adding Amoxicillin makes two, so exactly one of its pairs
        // with the first two interacts, and the label switches to the plural.
        assertEquals("View 1 interaction", button());
        add("Amoxicillin");
        assertEquals("View 2 interactions", button());
    }

    @Test
    public void lifestylesApplyChangesTheCountCancelDoesNot() {
        add("Warfarin");
        click(activity.findViewById(R.id.add_lifestyle_button));
        assertTrue(current(activity) instanceof LifestyleScreen);
        tapLifestyle("Alcohol");
        click(activity.findViewById(R.id.ddi_edit_lifestyles_apply_button));
        assertTrue(current(activity) instanceof InteractionsBuilderFragment);
        // Alcohol leaves the count at one, so Food is what later raises it.
        assertEquals("View 1 interaction", button());

        click(activity.findViewById(R.id.edit_lifestyles_button));
        // Reopening the editor shows the applied choice still ticked.
        assertTrue(((android.widget.CheckBox) row(activity.findViewById(R.id.lifestyles_list), R.id.lifestyle_item_text, "Alcohol")
                .findViewById(R.id.lifestyle_item_checkbox)).isChecked());
        tapLifestyle("Food");
        // Cancel discards the Food tick, so the count stays at one; only the later apply with Food
        // raises it to two.
        click(activity.findViewById(R.id.ddi_edit_lifestyles_cancel_button));
        assertEquals("View 1 interaction", button());

        click(activity.findViewById(R.id.edit_lifestyles_button));
        tapLifestyle("Food");
        click(activity.findViewById(R.id.ddi_edit_lifestyles_apply_button));
        assertEquals("View 2 interactions", button());
    }

    @Test
    public void lifestylesResumedAgainApplyOnce() {
        add("Warfarin");
        click(activity.findViewById(R.id.add_lifestyle_button));
        tapLifestyle("Alcohol");
        click(activity.findViewById(R.id.ddi_edit_lifestyles_apply_button));
        click(activity.findViewById(R.id.edit_lifestyles_button));
        // A pause and resume while the editor is open must not make the next apply add the
        // selection a second time.
        controller.pause().resume();
        idle();
        click(activity.findViewById(R.id.ddi_edit_lifestyles_apply_button));
        ExpandableListView list = activity.findViewById(R.id.ddi_builder_drug_and_lifestyle_list);
        // Group 1 of the builder list holding one child shows Alcohol was added only once.
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(1));
    }

    @Test
    public void swipingRowsAwayUpdatesAndFinallyEmptiesTheReport() {
        add("Warfarin");
        add("Ibuprofen");
        swipe("Ibuprofen");
        // With one drug left there is no pair, so the footer reads the no-interactions text rather
        // than a count.
        assertEquals("No interactions found", button());
        swipe("Warfarin");
        // Removing the last row hides the builder and shows the empty message.
        assertEquals(View.GONE, activity.findViewById(R.id.ddi_builder_view).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ddi_empty_message).getVisibility());
    }

    @Test
    public void resultsGroupBySeverityAndOpenDetails() {
        add("Warfarin");
        add("Ibuprofen");
        add("Lisinopril");
        add("Amoxicillin");
        // Four drugs give four interactions, one per severity, which the loop below relies on.
        assertEquals("View 4 interactions", button());
        TestSupport.clickId(activity, R.id.ddi_builder_footer_view_interactions_button);
        assertTrue(current(activity) instanceof ResultsScreen);

        ExpandableListView list = activity.findViewById(R.id.ddi_report_expandable_list);
        String[] severities = {"SEVERE", "MAJOR", "MODERATE", "MINOR"};
        int[] colours = {R.color.interaction_severe, R.color.interaction_major, R.color.interaction_moderate, R.color.interaction_minor};
        // Groups come in order from SEVERE down to MINOR, each with count 1 and a background that
        // must be a plain ColorDrawable for the cast to hold.
        for (int group = 0; group < 4; group++) {
            View header = list.getExpandableListAdapter().getGroupView(group, true, null, list);
            assertEquals(severities[group], ((TextView) header.findViewById(R.id.interaction_severity)).getText().toString());
            assertEquals("1", ((TextView) header.findViewById(R.id.interaction_count)).getText().toString());
            assertEquals(activity.getColor(colours[group]), ((android.graphics.drawable.ColorDrawable) header.getBackground()).getColor());
        }

        // Turns the packed child (0, 0) into a flat position, then subtracts the first visible
        // position to get the child view index; the first child of the SEVERE group opens its
        // details.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0));
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
        idle();
        assertTrue(current(activity) instanceof InteractionDetailsFragment);
        assertEquals("SEVERE", ((TextView) activity.findViewById(R.id.ddi_severity_textview)).getText().toString());
        assertTrue(text(R.id.notes_details).contains("Both drugs impair hemostasis"));
        assertTrue(text(R.id.ddi_documentation_rank_detail).contains("Probable"));
        assertTrue(((TextView) ((android.view.ViewGroup) activity.findViewById(R.id.clinical_management_content_linearlayout)).getChildAt(0))
                .getText().toString().contains("monitor for bleeding"));

        // The consumer tab swaps the notes to patient wording and hides the clinical management
        // section.
        TestSupport.clickId(activity, R.id.ddi_tabbar_consumer);
        assertTrue(activity.findViewById(R.id.ddi_tabbar_consumer).isSelected());
        assertTrue(text(R.id.notes_details).contains("serious bleeding"));
        assertEquals(View.GONE, activity.findViewById(R.id.clinical_management_title).getVisibility());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void definitionsAndRestartFromTheMenus() {
        add("Warfarin");
        add("Ibuprofen");
        TestSupport.clickId(activity, R.id.ddi_builder_footer_view_interactions_button);
        menu(R.id.action_show_ddi_definitions);
        assertTrue(current(activity) instanceof DefinitionsFragment);
        // Back from definitions returns to results, so definitions is pushed on top of results
        // rather than replacing it.
        activity.onBackPressed();
        idle();
        assertTrue(current(activity) instanceof ResultsScreen);

        menu(R.id.action_restart_ddi_definitions);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // Confirming restart clears the whole list, leaving the builder in its empty state.
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(current(activity) instanceof InteractionsBuilderFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ddi_empty_message).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ddi_builder_view).getVisibility());
        assertEquals("No interactions found", button());
    }

    @Test
    public void twoDrugsWithoutInteractionSaySo() {
        add("Warfarin");
        // Warfarin and Vitamin D3 don't interact in the sample data, so two drugs can still yield
        // no count.
        add("Vitamin D3");
        assertEquals("No interactions found", button());
    }
}
