/*
 * Robolectric tests that sign in, install the sample database and launch MainActivity, then open a
 * monograph's index by reading one Monograph row and handing it to the navigator, as Search does.
 * From there the UI is driven only through visible labels, the section menu's adapter and the
 * adapters of the section's list or tree, and each step is checked by the fragment in the section
 * container, TextView text or the HTML last loaded into a WebView. The fields `app` and `a` are
 * set by open(), so every test calls it before any other helper. hold(), runHeld() and release()
 * redirect AsyncTask execution into a list, so a test can act while background loads are still
 * pending.
 */
package com.valronor.elseviercp.monograph;

import static com.valronor.elseviercp.TestSupport.click;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.model.MonoMenuEntry;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.interactions.InteractionsBuilderFragment;
import com.valronor.elseviercp.ui.search.monograph.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Monograph and product screens, opened as Search opens them, on the sample content. */
@RunWith(RobolectricTestRunner.class)
public class MonographTest {

    /**
     * Kept so close() can take the activity through its shutdown lifecycle; stays null when a test
     * fails before launching.
     */
    private ActivityController<MainActivity> app;
    private MainActivity a;

    /** The app's AsyncTasks held back while hold() is on, as on a slow database. */
    private final List<Runnable> held = new ArrayList<>();

    /** Starts the app signed in and opens a monograph's index the way SearchFragment does. */
    private void open(int cpNum, int type) {
        // Sign-in and the sample database come before launch(), so the activity starts signed in
        // and reads the sample content from its first screen.
        TestSupport.signIn(context());
        TestSupport.installSampleDb(context());
        app = TestSupport.launch();
        a = app.get();
        // Picks one monograph by CpNum and MonographType, with rowid aliased as _id. The ints
        // become string bind arguments through "" + n, so open(2, 0) binds "2" and "0".
        Cursor c = DatabaseManager.getDatabase(a, "MainDB.db").rawQuery("SELECT rowid _id, * FROM Monograph"
                + " WHERE CpNum = ? AND MonographType = ?", new String[]{"" + cpNum, "" + type});
        c.moveToFirst();
        Bundle args = new Bundle();
        // Stored under "MonographKey". A later test reads the same key back from the index
        // screen's arguments.
        args.putSerializable("MonographKey", new Monograph(c));
        // The Monograph is built before the cursor is closed, so its constructor reads the row
        // while it is still open.
        c.close();
        a.navigator.selectItemWithArgs(MonographIndexFragment.TAG, true, args);
        // Lets the fragment transaction and the loads it starts settle before the test looks at
        // the screen.
        TestSupport.idle();
    }

    @After
    public void close() {
        // Skips teardown when open() never ran.
        if (app != null) {
            // Pause, stop, then destroy, the order Android shuts an activity down in. The idle
            // that follows runs the work that shutdown posts, so it cannot spill into the next
            // test.
            app.pause().stop().destroy();
            TestSupport.idle();
        }
    }

    /**
     * Changes the same database the screens read. Tests call it after open() and before opening a
     * section, so the section loads the changed rows.
     */
    private void sql(String statement) {
        DatabaseManager.getDatabase(a, "MainDB.db").execSQL(statement);
    }

    private void hold() {
        // Every AsyncTask started from now on is appended to `held` instead of running.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
    }

    /** Runs the held tasks; tasks they start are held in turn. */
    private void runHeld() {
        // A snapshot is taken and the list cleared first, because a running task may start others.
        // While the override is on, those go through held::add into `held`, and iterating `held`
        // directly would then fail with a concurrent modification.
        List<Runnable> now = new ArrayList<>(held);
        held.clear();
        // Runs on the real thread pool executor, so the override cannot catch these same tasks
        // again. The idle afterwards lets their results reach the screens.
        now.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        TestSupport.idle();
    }

    private void release() {
        // Passing null ends the override. runHeld() then drains what was still queued, so no load
        // is lost.
        ShadowPausedAsyncTask.overrideExecutor(null);
        runHeld();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String web(int id) {
        // Reads the HTML string from the WebView's last loadDataWithBaseURL. Checks on it are
        // substring checks on the markup, not on rendered text.
        return shadowOf((WebView) a.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    private Fragment section() {
        // The fragment shown inside the current screen's subfragment_container, which changes as
        // sections and their detail screens open.
        return current(a).getChildFragmentManager().findFragmentById(R.id.subfragment_container);
    }

    private void back() {
        a.onBackPressed();
        TestSupport.idle();
    }

    /** The visible texts under a view, joined with " | ". */
    private static String texts(View view) {
        // GONE and INVISIBLE views contribute nothing, and neither do their children, even visible
        // ones.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // Buttons are TextViews too, so their labels count. The TextView case is tested before
        // descending, so a TextView's own children are never visited.
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        List<String> parts = new ArrayList<>();
        // The instanceof test in the loop condition gives leaf views that are not TextViews zero
        // iterations and an empty result. Empty child results are skipped, so a header with three
        // items gives "Classifications | A | B | C" without doubled separators.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            String t = texts(((ViewGroup) view).getChildAt(i));
            if (!t.isEmpty()) {
                parts.add(t);
            }
        }
        return String.join(" | ", parts);
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        // An invisible root yields null without searching below it. A visible instance of the type
        // yields itself. Otherwise the search goes depth-first, and the first match in child order
        // wins.
        if (root.getVisibility() != View.VISIBLE || type.isInstance(root)) {
            return root.getVisibility() == View.VISIBLE ? (T) root : null;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the visible text label (its nearest view with a click listener). */
    private static boolean tap(View root, String label) {
        // The whole text must equal the label. A label that is only a prefix of a longer text
        // never matches.
        if (root.getVisibility() == View.VISIBLE && root instanceof TextView
                && label.equals(((TextView) root).getText().toString())) {
            // Row labels usually sit inside a clickable layout, so the walk climbs parents until
            // one has a click listener and clicks that instead.
            while (!root.hasOnClickListeners()) {
                root = (View) root.getParent();
            }
            click(root);
            return true;
        }
        // The search does not descend into invisible views, and it stops at the first match, so a
        // label that appears twice is clicked only once, in the earlier position.
        for (int i = 0; root.getVisibility() == View.VISIBLE && root instanceof ViewGroup
                && i < ((ViewGroup) root).getChildCount(); i++) {
            if (tap(((ViewGroup) root).getChildAt(i), label)) {
                return true;
            }
        }
        return false;
    }

    private void tap(String label) {
        // Starts from main_container and fails with the label as the message when nothing matched.
        assertTrue(label, tap(a.findViewById(R.id.main_container), label));
    }

    private String drawer() {
        // Reads menuItemDescription from the adapter's items, not from views, so the menu's
        // content can be checked without showing it.
        ListView list = a.findViewById(R.id.monograph_menu_listview);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(((MonoMenuEntry) list.getAdapter().getItem(i)).menuItemDescription);
        }
        return String.join(" | ", items);
    }

    /** Opens the section menu from the action bar and picks an entry. */
    private void drawer(String label) {
        // The action bar item is clicked first so the menu is shown. The " \\| " pattern escapes
        // the pipe, which would otherwise mean alternation in a regex.
        shadowOf(a).clickMenuItem(R.id.action_show_menu);
        List<String> items = List.of(drawer().split(" \\| "));
        assertTrue(label, items.contains(label));
        ((ListView) a.findViewById(R.id.monograph_menu_listview)).performItemClick(null, items.indexOf(label), 0);
        TestSupport.idle();
    }

    /** The rows of the section's list ("  " marks a child row); taps the row that starts with label. */
    private String rows(String label) {
        // A section shows either an ExpandableListView or a plain ListView. The tree is preferred
        // when both would be found.
        List<String> rows = new ArrayList<>();
        ExpandableListView tree = find(section().getView(), ExpandableListView.class);
        ListView list = find(section().getView(), ListView.class);
        if (tree != null) {
            ExpandableListAdapter ad = tree.getExpandableListAdapter();
            for (int g = 0; g < ad.getGroupCount(); g++) {
                // Views are built fresh from the adapter with no convertView, so every row is read
                // whether or not it is on screen. Every group's children are listed, whatever the
                // tree's own expanded state.
                rows.add(texts(ad.getGroupView(g, true, null, tree)));
                for (int c = 0; c < ad.getChildrenCount(g); c++) {
                    rows.add("  " + texts(ad.getChildView(g, c, false, null, tree)));
                    // Only child rows are matched, and only by prefix after the two-space marker,
                    // so "Otitis media" matches that child but never a group header of the same
                    // text.
                    if (label != null && rows.get(rows.size() - 1).startsWith("  " + label)) {
                        // The (group, child) pair is packed and then turned into the flat list
                        // position that performItemClick expects.
                        tree.performItemClick(null, tree.getFlatListPosition(
                                ExpandableListView.getPackedPositionForChild(g, c)), 0);
                        TestSupport.idle();
                        return null;
                    }
                }
            }
        } else {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                rows.add(texts(list.getAdapter().getView(i, null, list)));
                // rows holds exactly one entry per adapter position here, so index i is the row
                // just added.
                if (label != null && rows.get(i).startsWith(label)) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    TestSupport.idle();
                    return null;
                }
            }
        }
        // Reaching this line with a label means no row matched, and the assertion fails naming it.
        // With null it passes, and the rows are returned in List.toString form, for example "[A,
        // B]".
        assertEquals("row " + label, null, label);
        return rows.toString();
    }

    private String rows() {
        return rows(null);
    }

    private void sortBy(int option) {
        // The sort menu item opens a dialog. The option is its item index, and the latest
        // AlertDialog is the one just opened.
        shadowOf(a).clickMenuItem(R.id.action_sort);
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        TestSupport.idle();
    }

    @Test
    public void indexShowsMonographBadgesAndConfusedNames() {
        // CpNum 2, type 0 is the adult warfarin monograph, which has medication guides but no REM
        // badge and only one type, so the type toggle is hidden.
        open(2, 0);
        assertEquals("Warfarin", text(R.id.monograph_name));
        assertEquals("Adult", text(R.id.monograph_type));
        assertTrue(text(R.id.monograph_index_overview_content).contains("vitamin K antagonist"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.monograph_medguides).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.monograph_rem).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.monograph_type_toggle_tabbar_layout).getVisibility());
        // Sections in the fixed menu order; IV compatibility only when the monograph has agents.
        assertEquals("How Supplied | Dosing Guidelines | Interactions | Contraindications/Precautions"
                        + " | Adverse Reactions | Administration | Pharmacokinetics | Mechanism of Action"
                        + " | Pregnancy/Breast-feeding", texts(a.findViewById(R.id.monograph_index_content_layout)));

        // The confused-names entry has to be tapped first, so that its names are visible to tap().
        // Tapping a name replaces the index with that monograph's index.
        tap("Commonly confused names");
        tap("Lisisamp");
        assertEquals("Lisinopril", text(R.id.monograph_name));
    }

    @Test
    public void typeSwitchesOnTheIndexAndInSectionsAndTheSectionMenuSwitchesSections() {
        open(1, 0);
        assertTrue(texts(a.findViewById(R.id.monograph_index_content_layout)).contains("Pregnancy/Breast-feeding"));
        // Switching to Pediatric on the index reloads the overview and the section list for that
        // type, and the pregnancy section drops out.
        tap("Pediatric");
        assertEquals("Pediatric", text(R.id.monograph_type));
        assertTrue(text(R.id.monograph_index_overview_content).contains("for children"));
        assertFalse(texts(a.findViewById(R.id.monograph_index_content_layout)).contains("Pregnancy"));

        // Inside a section, the section menu lists Overview first, then the sections of the type
        // in effect.
        tap("Overview");
        assertTrue(section() instanceof MonographOverviewFragment);
        assertTrue(drawer().startsWith("Overview | How Supplied | Dosing Guidelines"));
        assertTrue(drawer().contains("IV Compatibility"));
        assertFalse(drawer().contains("Pregnancy"));

        drawer("Mechanism of Action");
        assertTrue(section() instanceof MonographMechanismFragment);
        assertFalse(web(R.id.mechanism_of_action_body).contains("penicillin-binding proteins"));
        // The type toggle inside a section reloads that same section and its menu for the new
        // type, without leaving the section.
        tap("Adult");
        assertEquals("Adult", text(R.id.monograph_title_bar_monograph_type));
        assertTrue(web(R.id.mechanism_of_action_body).contains("penicillin-binding proteins"));
        assertTrue(drawer().contains("Pregnancy"));

        // One Back leaves the section for the index, so type switches inside a section add no back
        // steps.
        back();
        assertTrue(current(a) instanceof MonographIndexFragment);
    }

    @Test
    public void dosingOpensIndicationsTreeSortAndDetails() {
        open(1, 0);
        tap("Dosing Guidelines");
        assertTrue(web(R.id.dosing_maximum_limit_content_textview).contains("max 3 g/day"));
        assertTrue(web(R.id.dosing_hepatic_impairment_content_textview).contains("No dosage adjustment"));
        assertTrue(web(R.id.dosing_renal_impairment_content_textview).contains("CrCl less than 30"));

        tap("View indications");
        // With no sort chosen, labeled and off-label indications are groups with their indications
        // as children. Sort option 1 gives a flat alphabetical list in which each row carries its
        // group after " | ".
        assertEquals("[Labeled,   Otitis media,   Pharyngitis, Off-label,   Lyme disease]", rows());
        sortBy(1);
        assertEquals("[Lyme disease | Off-label, Otitis media, Pharyngitis]", rows());

        rows("Otitis media");
        assertTrue(section() instanceof MonographIndicationDetailsFragment);
        assertEquals("For the treatment of otitis media", text(R.id.indication_name_textview));
        assertTrue(texts(section().getView()).contains("For recurrent otitis media"));
        // Tapping a sub-indication replaces the detail in place and pushes a back step, so the
        // next Back returns to the parent indication.
        tap("For acute otitis media caused by susceptible organisms");
        assertEquals("For acute otitis media caused by susceptible organisms", text(R.id.indication_name_textview));

        // Each Back below undoes one step: sub-indication, indication detail, indications list,
        // dosing section.
        back();
        assertEquals("For the treatment of otitis media", text(R.id.indication_name_textview));
        back();
        assertTrue(section() instanceof MonographIndicationsFragment);
        back();
        assertTrue(section() instanceof DosingGuidelinesFragment);
        back();
        assertTrue(current(a) instanceof MonographIndexFragment);
    }

    @Test
    public void contraindicationsAndAdverseReactionsListBySortOrder() {
        // Both sections are trees by default. Sort option 1 flattens them into single rows, with
        // badges such as the black box joined after " | ".
        open(2, 0);
        tap("Contraindications/Precautions");
        assertEquals("[Absolute contraindications,   Bleeding | Black box,   Pregnancy, Precautions,   Renal impairment]",
                rows());
        sortBy(1);
        assertEquals("[Bleeding | Black box, Pregnancy, Renal impairment]", rows());

        drawer("Adverse Reactions");
        // Adverse reactions are grouped by frequency by default. Options 1 and 2 regroup them by
        // onset and by severity, and option 3 gives a flat alphabetical list keeping each severity
        // as a suffix.
        assertEquals("[Common,   Hemorrhage - (Severe), Rare,   Rash - (Moderate), Unknown,   Nausea - (Mild)]", rows());
        sortBy(1);
        assertEquals("[Delayed,   Hemorrhage - (Severe),   Rash - (Moderate), Early,   Nausea - (Mild)]", rows());
        sortBy(2);
        assertEquals("[Mild,   Nausea, Moderate,   Rash, Severe,   Hemorrhage]", rows());
        sortBy(3);
        assertEquals("[Hemorrhage - (Severe), Nausea - (Mild), Rash - (Moderate)]", rows());
    }

    @Test
    public void textSectionsAndRouteListsOpenTheirDetails() {
        open(1, 0);
        tap("Overview");
        assertTrue(web(R.id.monograph_overview_expanded_description_webview).contains("aminopenicillin antibiotic"));
        assertEquals("Classifications | Antibacterials | Penicillins | Aminopenicillins",
                texts(a.findViewById(R.id.monograph_overview_expanded_classifications_content)));
        assertEquals("US drug names | Amoxisamp", texts(a.findViewById(R.id.monograph_overview_expanded_us_drug_names_content)));

        drawer("Interactions");
        assertTrue(web(R.id.monograph_interactions_body).contains("Probenecid"));
        drawer("Pregnancy/Breast-feeding");
        assertTrue(web(R.id.pregnancy_section_body).contains("safe in pregnancy"));
        assertTrue(web(R.id.breastfeeding_section_body).contains("breast milk"));

        drawer("Pharmacokinetics");
        // The pharmacokinetics list is a tree, while the notes entry is a separate tappable label
        // that opens the same detail view.
        assertEquals("[Route-specific,   Oral Route, Specific populations,   Renal Impairment]", rows());
        rows("Oral Route");
        assertEquals("Oral Route", text(R.id.monograph_pharmacokinetic_detail_title));
        assertTrue(web(R.id.monograph_pharmacokinetic_detail_detail).contains("Bioavailability"));
        back();
        assertTrue(section() instanceof PharmacokineticsListFragment);
        tap("Pharmacokinetics notes");
        assertTrue(web(R.id.monograph_pharmacokinetic_detail_detail).contains("Well absorbed"));

        // The section menu drops the screens opened within a section.
        drawer("Administration");
        assertEquals("[Oral Administration, Oral Liquid Formulations]", rows());
        rows("Oral Liquid Formulations");
        assertEquals("Oral Liquid Formulations", text(R.id.monograph_administration_detail_title));
        assertTrue(web(R.id.monograph_administration_detail_detail).contains("Shake the suspension"));
        back();
        assertTrue(section() instanceof AdministrationListFragment);
        back();
        assertTrue(current(a) instanceof MonographIndexFragment);
    }

    @Test
    public void ivCompatibilityListsAgentsThenResultsByKind() {
        open(1, 0);
        tap("IV Compatibility");
        // With two agents, the section first lists the agents. A tapped agent opens its results
        // grouped by kind: Y-site, solution, admixture, syringe.
        assertEquals("[Amoxicillin, Heparin]", rows());

        rows("Amoxicillin");
        assertEquals("of Amoxicillin", text(R.id.monograph_iv_compatibility_agent_textview));
        assertEquals("[Y-site,   Gentamicin,   Heparin, Solution,   Dextrose 5%,   Sodium chloride 0.9%,"
                + " Admixture,   Metronidazole, Syringe,   Lidocaine]", rows());
        // One icon per pair: C compatible, I incompatible; a pair reported both ways is uncertain (U).
        ExpandableListView tree = find(section().getView(), ExpandableListView.class);
        ExpandableListAdapter ad = tree.getExpandableListAdapter();
        String icons = "";
        for (int g = 0; g < ad.getGroupCount(); g++) {
            for (int c = 0; c < ad.getChildrenCount(g); c++) {
                ImageView icon = ad.getChildView(g, c, false, null, tree).findViewById(R.id.iv_compat_child_icon);
                // getCreatedFromResId names the drawable resource the icon was set from, which
                // identifies the icon without comparing bitmaps.
                int res = shadowOf(icon.getDrawable()).getCreatedFromResId();
                icons += res == R.drawable.mono_iv_greenc_icon ? "C" : res == R.drawable.mono_iv_redi_icon ? "I" : "U";
            }
        }
        // Six letters for the six child rows above, in display order, so the fifth row is a pair
        // reported both ways.
        assertEquals("ICICUC", icons);

        back();
        assertTrue(section() instanceof IvCompatibilityAgentsFragment);
        back();
        assertTrue(current(a) instanceof MonographIndexFragment);
        // Back from a monograph index leads Home.
        back();
        assertTrue(current(a) instanceof HomeFragment);
    }

    @Test
    public void ivCompatibilityWithOneAgentOpensItsResultsAtOnce() {
        // CpNum 4 has a single agent, so the agents list is skipped and its results open at once.
        // It also shows the REM badge.
        open(4, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.monograph_rem).getVisibility());
        tap("IV Compatibility");
        assertTrue(section() instanceof MonographIvCompatibilityFragment);
        assertEquals("[Y-site,   Famotidine, Solution,   Sodium chloride 0.9%]", rows());
        // The skipped agents list left no back step, so one Back reaches the index.
        back();
        assertTrue(current(a) instanceof MonographIndexFragment);
    }

    @Test
    public void interactionsItemOfTheIndexOpensTheInteractionsBuilder() {
        open(3, 0);
        tap("Interactions");
        assertTrue(current(a) instanceof InteractionsBuilderFragment);
        // The builder is a top-level screen: Back leads Home, as from every tab.
        back();
        assertTrue(current(a) instanceof HomeFragment);
    }

    @Test
    public void howSuppliedLeadsToProductDetailPhotosAndDefinitions() {
        // The server and a connected Wi-Fi network are set before open() so the product screen can
        // fetch its drug-item photo.
        TestSupport.useServer(context());
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        open(1, 0);
        tap("How Supplied");
        assertEquals("[Amoxicillin 250 mg/5 mL powder for oral suspension, Amoxicillin 500 mg oral capsule]", rows());
        rows("Amoxicillin 500 mg oral capsule");
        assertEquals("[Amoxisamp | Sample Pharma Inc | 50001-0101]", rows());

        rows("Amoxisamp");
        assertTrue(current(a) instanceof ProductDetailFragment);
        String detail = texts(current(a).getView());
        // Each part is matched as a substring of the joined visible texts, so the order of labels
        // within a part must match the layout.
        for (String part : new String[]{"NDC: 50001-0101 | Sample Pharma Inc | Rx", "1st trimester | No evidence of risk",
                "TE code | AB", "Storage | Store at 20", "Penicillins | Aminopenicillins", "Active ingredients | Amoxicillin 500 mg"}) {
            assertTrue(part, detail.contains(part));
        }

        // Package and drug-item photo: first the local blob, then the photo stand-in's 64 px image.
        ViewPager pager = find(current(a).getView(), ViewPager.class);
        // Two pages: the package photo and the drug-item photo.
        assertEquals(2, pager.getAdapter().getCount());
        TestSupport.waitFor(() -> {
            ImageView image = find(pager, ImageView.class);
            return image.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64;
        });

        shadowOf(a).clickMenuItem(R.id.action_show_pregnancy_and_orange_book_definitions);
        TestSupport.idle();
        assertTrue(current(a) instanceof DefinitionsFragment);
        // The definitions screen hides the pregnancy risk definitions for this product.
        assertEquals(View.GONE, a.findViewById(R.id.pregnancy_risk_definitions_layout).getVisibility());

        // Product detail sits over the products list, which sits over the how-supplied list, so
        // four Backs reach the index.
        back();
        assertTrue(current(a) instanceof ProductDetailFragment);
        back();
        assertTrue(section() instanceof HowSuppliedProductsFragment);
        back();
        assertTrue(section() instanceof HowSuppliedListFragment);
        back();
        assertTrue(current(a) instanceof MonographIndexFragment);
    }

    @Test
    public void duplicatesAndProductHitsOpenProductDetail() {
        open(2, 0);
        tap("How Supplied");
        rows("Warfarin sodium 5 mg oral tablet");
        // Identical rows (name, manufacturer, NDC9, off-market date) are merged into one.
        assertEquals("[Warfasamp | Multiple products | Sample Pharma Inc | 50001-0303]", rows());
        rows("Warfasamp");
        assertTrue(section() instanceof DuplicatesFragment);
        assertEquals("[Warfasamp 5 mg oral tablet | Sample Pharma Inc | 50001-0303,"
                + " Warfasamp 5 mg oral tablet, unit dose | Sample Pharma Inc | 50001-0303]", rows());
        rows("Warfasamp 5 mg oral tablet, unit dose");
        assertTrue(texts(current(a).getView()).contains("Carton, 10 x 10 unit-dose tablets"));
        back();
        assertTrue(section() instanceof DuplicatesFragment);

        // A product hit of Search opens the product inside the monograph container, as SearchResultsFragment does.
        DatabaseManager.getDatabase(a, "MainDB.db").execSQL("UPDATE Product SET DeaClassification = 'Schedule IV' WHERE ProductId = 1005");
        Cursor c = DatabaseManager.getDatabase(a, "MainDB.db").rawQuery("SELECT * FROM Product WHERE ProductId = 1005", null);
        c.moveToFirst();
        MonographContainerFragment container = (MonographContainerFragment) current(a);
        // The container's own arguments are copied so the monograph stays, and only the product is
        // added.
        Bundle args = new Bundle(container.getArguments());
        args.putSerializable("SELECTED_PRODUCT_DETAIL_KEY", new Product(c));
        c.close();
        a.navigator.selectItemWithArgs(MonographContainerFragment.TAG, true, args);
        TestSupport.idle();
        assertTrue(section() instanceof ProductDetailFragment);
        assertEquals("Lisisamp", text(R.id.monograph_product_name));
        assertTrue(texts(section().getView()).contains("Positive evidence of risk (sample)"));
        assertTrue(texts(section().getView()).contains("DEA schedule | IV"));

        // The product hit was pushed over the current section's back stack, so Back returns to the
        // duplicates screen.
        back();
        assertTrue(section() instanceof DuplicatesFragment);
    }

    @Test
    public void indicationDetailWithoutSortOrderColumnOffersTheTableUpdate() {
        open(1, 0);
        // The column is dropped after open() but before the indications load, so the detail query
        // runs without it. The alert is shown, and the detail still opens.
        DatabaseManager.getDatabase(a, "MainDB.db").execSQL("ALTER TABLE MonoIndi DROP COLUMN SortOrder");
        tap("Dosing Guidelines");
        tap("View indications");
        rows("Pharyngitis");
        assertEquals(a.getString(R.string.alert_sort_order_unavailable_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("For the treatment of pharyngitis", text(R.id.indication_name_textview));
    }

    @Test
    public void subIndicationWithSubIndicationsOfItsOwnHeadsItsDetail() {
        open(1, 0);
        // Numbered below its parent (10), with a sub-indication of its own.
        sql("INSERT INTO MonoIndi VALUES (9, 10, 1, 0, 'For otitis media with effusion', NULL, 3),"
                + " (8, 9, 1, 0, 'For persistent effusion', NULL, 1)");
        // The inserted indication is listed under the otitis media detail. Because it has a child,
        // tapping it opens a detail headed by it that lists that child.
        tap("Dosing Guidelines");
        tap("View indications");
        rows("Otitis media");
        tap("For otitis media with effusion");
        assertEquals("For otitis media with effusion", text(R.id.indication_name_textview));
        assertTrue(texts(section().getView()).contains("For persistent effusion"));
    }

    @Test
    public void sectionMenuAndDefinitionsTappedBeforeTheirDataArrive() {
        open(2, 0);
        Cursor c = DatabaseManager.getDatabase(a, "MainDB.db").rawQuery("SELECT * FROM Product WHERE ProductId = 1003", null);
        c.moveToFirst();
        Bundle args = new Bundle();
        // The container reads the monograph under "MONOGRAPH_KEY", copied here from the index's
        // "MonographKey" argument.
        args.putSerializable("MONOGRAPH_KEY", current(a).getArguments().getSerializable("MonographKey"));
        args.putSerializable("SELECTED_PRODUCT_DETAIL_KEY", new Product(c));
        c.close();
        // From here the product screen's loads are queued, so the section menu is clicked while
        // its data is still missing. runHeld() then lets one round of loads through, and tasks
        // those start are held again, so the definitions are opened before everything has arrived.
        hold();
        try {
            a.navigator.selectItemWithArgs(MonographContainerFragment.TAG, true, args);
            TestSupport.idle();
            shadowOf(a).clickMenuItem(R.id.action_show_menu);
            runHeld();
            assertTrue(section() instanceof ProductDetailFragment);
            shadowOf(a).clickMenuItem(R.id.action_show_pregnancy_and_orange_book_definitions);
            TestSupport.idle();
            assertTrue(current(a) instanceof DefinitionsFragment);
        } finally {
            // In finally so the override never outlives a failing test. It also runs the last held
            // loads before Back returns to the product.
            release();
        }
        back();
        // After release() the product detail has its data, including its NDC.
        assertTrue(texts(section().getView()).contains("NDC: 50001-0303"));
    }

    @Test
    public void productsLeavingTheMarketLaterStayListedInALocaleWithOtherDigits() {
        open(2, 0);
        // Gives both merged products an off-market date in the future, so they must stay listed.
        sql("UPDATE Product SET OffMarketDate = '2099-12-31' WHERE ProductId IN (1003, 1004)");
        Locale locale = Locale.getDefault();
        // The default locale is changed after open() and before How Supplied loads, so the list's
        // date handling runs in a locale that writes digits differently. It is restored in finally
        // because the default locale is shared by the whole JVM.
        Locale.setDefault(Locale.forLanguageTag("ar-EG"));
        try {
            tap("How Supplied");
            rows("Warfarin sodium 5 mg oral tablet");
            assertEquals("[Warfasamp | Multiple products | Sample Pharma Inc | 50001-0303]", rows());
            rows("Warfasamp");
            assertEquals("[Warfasamp 5 mg oral tablet | Sample Pharma Inc | 50001-0303,"
                    + " Warfasamp 5 mg oral tablet, unit dose | Sample Pharma Inc | 50001-0303]", rows());
        } finally {
            Locale.setDefault(locale);
        }
    }
}
