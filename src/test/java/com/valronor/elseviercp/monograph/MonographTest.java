package com.valronor.elseviercp.monograph;

import static com.valronor.elseviercp.TestSupport.click;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.model.MonoMenuEntry;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.interactions.InteractionsBuilderFragment;
import com.valronor.elseviercp.ui.search.monograph.AdministrationDetailFragment;
import com.valronor.elseviercp.ui.search.monograph.AdministrationListFragment;
import com.valronor.elseviercp.ui.search.monograph.AdverseReactionsFragment2;
import com.valronor.elseviercp.ui.search.monograph.ContraindicationsFragment;
import com.valronor.elseviercp.ui.search.monograph.DefinitionsFragment;
import com.valronor.elseviercp.ui.search.monograph.DosingGuidelinesFragment;
import com.valronor.elseviercp.ui.search.monograph.DuplicatesFragment;
import com.valronor.elseviercp.ui.search.monograph.HowSuppliedListFragment;
import com.valronor.elseviercp.ui.search.monograph.HowSuppliedProductsFragment;
import com.valronor.elseviercp.ui.search.monograph.ProductDetailFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographContainerFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographIndicationDetailsFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographIndicationsFragment;
import com.valronor.elseviercp.ui.search.monograph.IvCompatibilityAgentsFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographInteractionsFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographIvCompatibilityFragment;
import com.valronor.elseviercp.ui.search.monograph.PharmacokineticsDetailFragment;
import com.valronor.elseviercp.ui.search.monograph.PharmacokineticsListFragment;
import com.valronor.elseviercp.ui.search.monograph.PregnancyBreastfeedingFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographIndexFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographMechanismFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographOverviewFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MonographTest {

    /** Starts the app signed in with the sample content and opens a monograph as Search does. */
    private MainActivity openIndex(int cpNum, int type) {
        TestSupport.signIn(context());
        TestSupport.installSampleDb(context());
        MainActivity activity = TestSupport.launch().get();
        Cursor c = DatabaseManager.getDatabase(activity, "MainDB.db").rawQuery(
                "SELECT rowid _id, * FROM Monograph WHERE CpNum = ? AND MonographType = ?",
                new String[]{String.valueOf(cpNum), String.valueOf(type)});
        c.moveToFirst();
        Monograph monograph = new Monograph(c);
        c.close();
        Bundle args = new Bundle();
        args.putSerializable("MonographKey", monograph);
        activity.navigator.selectItemWithArgs(MonographIndexFragment.TAG, true, args);
        TestSupport.idle();
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<String> menu(MainActivity activity) {
        ViewGroup menu = activity.findViewById(R.id.monograph_index_content_layout);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getChildCount(); i++) {
            if (menu.getChildAt(i).getVisibility() == View.VISIBLE) {
                items.add(((TextView) menu.getChildAt(i).findViewById(R.id.monograph_menu_item_text)).getText().toString());
            }
        }
        return items;
    }

    /** Taps the item of the index's section list that reads label. */
    private static void openFromIndex(MainActivity activity, String label) {
        ViewGroup menu = activity.findViewById(R.id.monograph_index_content_layout);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View item = menu.getChildAt(i);
            if (label.equals(((TextView) item.findViewById(R.id.monograph_menu_item_text)).getText().toString())) {
                click(item);
                return;
            }
        }
        throw new AssertionError("no index item " + label);
    }

    private static List<String> drawerItems(MainActivity activity) {
        ListView list = activity.findViewById(R.id.monograph_menu_listview);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            items.add(((MonoMenuEntry) list.getAdapter().getItem(i)).menuItemDescription);
        }
        return items;
    }

    /** Opens the section menu from the action bar and picks the entry that reads label. */
    private static void openFromDrawer(MainActivity activity, String label) {
        shadowOf(activity).clickMenuItem(R.id.action_show_menu);
        TestSupport.idle();
        ListView list = activity.findViewById(R.id.monograph_menu_listview);
        int position = drawerItems(activity).indexOf(label);
        assertTrue("no drawer item " + label, position >= 0);
        list.performItemClick(null, position, position);
        TestSupport.idle();
    }

    /** The section shown inside the monograph container. */
    private static Fragment section(MainActivity activity) {
        return current(activity).getChildFragmentManager().findFragmentById(R.id.subfragment_container);
    }

    private static String web(MainActivity activity, int id) {
        return shadowOf((WebView) activity.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }


    private static void back(MainActivity activity) {
        activity.onBackPressed();
        TestSupport.idle();
    }

    /** The visible texts of a row, joined with " | ". */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder b = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String t = texts(group.getChildAt(i));
                if (!t.isEmpty()) {
                    b.append(b.length() > 0 ? " | " : "").append(t);
                }
            }
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View root, Class<T> type) {
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (type.isInstance(root)) {
            return (T) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The rows of the section's list as shown: groups, each followed by its children ("  " + text). */
    private static List<String> rows(MainActivity activity) {
        View root = section(activity).getView();
        List<String> rows = new ArrayList<>();
        ExpandableListView tree = find(root, ExpandableListView.class);
        if (tree != null) {
            ExpandableListAdapter a = tree.getExpandableListAdapter();
            for (int g = 0; g < a.getGroupCount(); g++) {
                rows.add(texts(a.getGroupView(g, true, null, tree)));
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    rows.add("  " + texts(a.getChildView(g, c, false, null, tree)));
                }
            }
            return rows;
        }
        ListView list = find(root, ListView.class);
        ListAdapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            rows.add(texts(a.getView(i, null, list)));
        }
        return rows;
    }

    /** Picks an option of the section's sort dialog. */
    private static void sortBy(MainActivity activity, int option) {
        shadowOf(activity).clickMenuItem(R.id.action_sort);
        TestSupport.idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        TestSupport.idle();
    }

    /** Clicks the list row of the section that shows label. */
    private static void clickRow(MainActivity activity, String label) {
        View root = section(activity).getView();
        ExpandableListView tree = find(root, ExpandableListView.class);
        if (tree != null) {
            ExpandableListAdapter a = tree.getExpandableListAdapter();
            for (int g = 0; g < a.getGroupCount(); g++) {
                for (int c = 0; c < a.getChildrenCount(g); c++) {
                    if (texts(a.getChildView(g, c, false, null, tree)).startsWith(label)) {
                        tree.performItemClick(null, tree.getFlatListPosition(
                                ExpandableListView.getPackedPositionForChild(g, c)), 0);
                        TestSupport.idle();
                        return;
                    }
                }
            }
        } else {
            ListView list = find(root, ListView.class);
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (texts(list.getAdapter().getView(i, null, list)).startsWith(label)) {
                    list.performItemClick(null, i, list.getAdapter().getItemId(i));
                    TestSupport.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no row " + label + " in " + rows(activity));
    }

    @Test
    public void indexShowsMonographBadgesConfusedNamesAndSwitchesType() {
        MainActivity activity = openIndex(2, 0);

        assertTrue(current(activity) instanceof MonographIndexFragment);
        assertEquals("Warfarin", text(activity, R.id.monograph_name));
        assertEquals("Adult", text(activity, R.id.monograph_type));
        assertTrue(text(activity, R.id.monograph_index_overview_content).contains("vitamin K antagonist"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.monograph_medguides).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.monograph_rem).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.monograph_type_toggle_tabbar_layout).getVisibility());
        assertEquals("How Supplied", menu(activity).get(0));

        click(activity.findViewById(R.id.monograph_confused_names_button));
        ViewGroup names = activity.findViewById(R.id.monograph_confused_names_container);
        assertEquals(View.VISIBLE, names.getVisibility());
        click(names.getChildAt(0));
        assertEquals("Lisinopril", text(activity, R.id.monograph_name));
    }

    @Test
    public void indexSwitchesBetweenAdultAndPediatric() {
        MainActivity activity = openIndex(1, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.monograph_type_toggle_tabbar_layout).getVisibility());
        assertTrue(menu(activity).contains("Pregnancy/Breast-feeding"));

        click(activity.findViewById(R.id.monograph_type_toggle_tabbar_pediatric));

        assertEquals("Pediatric", text(activity, R.id.monograph_type));
        assertTrue(text(activity, R.id.monograph_index_overview_content).contains("for children"));
        assertFalse(menu(activity).contains("Pregnancy/Breast-feeding"));
        assertTrue(menu(activity).contains("IV Compatibility"));
    }

    @Test
    public void sectionMenuSwitchesSectionsAndTypeSwitchesInsideSection() {
        MainActivity activity = openIndex(1, 0);
        click(activity.findViewById(R.id.monograph_index_overview_section));
        assertTrue(current(activity) instanceof MonographContainerFragment);
        assertTrue(section(activity) instanceof MonographOverviewFragment);

        List<String> items = drawerItems(activity);
        assertEquals("Overview", items.get(0));
        assertEquals("How Supplied", items.get(1));
        assertTrue(items.contains("IV Compatibility"));

        openFromDrawer(activity, "Mechanism of Action");
        assertTrue(section(activity) instanceof MonographMechanismFragment);
        assertTrue(web(activity, R.id.mechanism_of_action_body).contains("penicillin-binding proteins"));

        click(activity.findViewById(R.id.monograph_type_toggle_tabbar_pediatric));
        assertEquals("Pediatric", text(activity, R.id.monograph_title_bar_monograph_type));
        assertFalse(web(activity, R.id.mechanism_of_action_body).contains("penicillin-binding proteins"));
        assertFalse(drawerItems(activity).contains("Pregnancy/Breast-feeding"));

        activity.onBackPressed();
        TestSupport.idle();
        assertTrue(current(activity) instanceof MonographIndexFragment);
    }

    @Test
    public void dosingOpensIndicationsTreeSortAndDetails() {
        MainActivity activity = openIndex(1, 0);
        openFromIndex(activity, "Dosing Guidelines");
        assertTrue(section(activity) instanceof DosingGuidelinesFragment);
        assertTrue(web(activity, R.id.dosing_maximum_limit_content_textview).contains("max 3 g/day"));
        assertTrue(web(activity, R.id.dosing_hepatic_impairment_content_textview).contains("No dosage adjustment"));
        assertTrue(web(activity, R.id.dosing_renal_impairment_content_textview).contains("CrCl less than 30"));

        click(activity.findViewById(R.id.dosing_view_indications_button));
        assertTrue(section(activity) instanceof MonographIndicationsFragment);
        List<String> tree = rows(activity);
        assertTrue(tree.toString(), tree.indexOf("  Otitis media") > tree.indexOf("Labeled"));
        assertTrue(tree.toString(), tree.indexOf("  Lyme disease") > tree.indexOf("  Pharyngitis"));

        sortBy(activity, 1);
        assertEquals("[Lyme disease | Off-label, Otitis media, Pharyngitis]", rows(activity).toString());

        clickRow(activity, "Otitis media");
        assertTrue(section(activity) instanceof MonographIndicationDetailsFragment);
        View detail = section(activity).getView();
        assertEquals("For the treatment of otitis media", text(activity, R.id.indication_name_textview));
        assertTrue(texts(detail).contains("For recurrent otitis media"));
        TextView sub = null;
        ViewGroup content = detail.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (texts(content.getChildAt(i)).startsWith("For acute otitis media")) {
                sub = (TextView) content.getChildAt(i);
            }
        }
        click(sub);
        assertEquals("For acute otitis media caused by susceptible organisms",
                text(activity, R.id.indication_name_textview));

        back(activity);
        assertEquals("For the treatment of otitis media", text(activity, R.id.indication_name_textview));
        back(activity);
        assertTrue(section(activity) instanceof MonographIndicationsFragment);
        back(activity);
        assertTrue(section(activity) instanceof DosingGuidelinesFragment);
        back(activity);
        assertTrue(current(activity) instanceof MonographIndexFragment);
    }

    @Test
    public void contraindicationsAndAdverseReactionsListBySortOrder() {
        MainActivity activity = openIndex(2, 0);
        openFromIndex(activity, "Contraindications/Precautions");
        assertTrue(section(activity) instanceof ContraindicationsFragment);
        assertEquals("[Absolute contraindications,   Bleeding | Black box,   Pregnancy, Precautions,   Renal impairment]",
                rows(activity).toString());
        sortBy(activity, 1);
        assertEquals("[Bleeding | Black box, Pregnancy, Renal impairment]", rows(activity).toString());

        openFromDrawer(activity, "Adverse Reactions");
        assertTrue(section(activity) instanceof AdverseReactionsFragment2);
        assertEquals("[Common,   Hemorrhage - (Severe), Rare,   Rash - (Moderate), Unknown,   Nausea - (Mild)]",
                rows(activity).toString());
        sortBy(activity, 1);
        assertEquals("[Delayed,   Hemorrhage - (Severe),   Rash - (Moderate), Early,   Nausea - (Mild)]",
                rows(activity).toString());
        sortBy(activity, 2);
        assertEquals("[Mild,   Nausea, Moderate,   Rash, Severe,   Hemorrhage]", rows(activity).toString());
        sortBy(activity, 3);
        assertEquals("[Hemorrhage - (Severe), Nausea - (Mild), Rash - (Moderate)]", rows(activity).toString());
    }

    @Test
    public void textSectionsAndRouteListsOpenTheirDetails() {
        MainActivity activity = openIndex(1, 0);
        click(activity.findViewById(R.id.monograph_index_overview_section));
        assertTrue(web(activity, R.id.monograph_overview_expanded_description_webview).contains("aminopenicillin antibiotic"));
        String classifications = texts(activity.findViewById(R.id.monograph_overview_expanded_classifications_content));
        assertEquals("Classifications | Antibacterials | Penicillins | Aminopenicillins", classifications);
        assertEquals("US drug names | Amoxisamp", texts(activity.findViewById(R.id.monograph_overview_expanded_us_drug_names_content)));

        openFromDrawer(activity, "Interactions");
        assertTrue(section(activity) instanceof MonographInteractionsFragment);
        assertTrue(web(activity, R.id.monograph_interactions_body).contains("Probenecid"));

        openFromDrawer(activity, "Pregnancy/Breast-feeding");
        assertTrue(section(activity) instanceof PregnancyBreastfeedingFragment);
        assertTrue(web(activity, R.id.pregnancy_section_body).contains("safe in pregnancy"));
        assertTrue(web(activity, R.id.breastfeeding_section_body).contains("breast milk"));

        openFromDrawer(activity, "Pharmacokinetics");
        assertEquals("[Route-specific,   Oral Route, Specific populations,   Renal Impairment]", rows(activity).toString());
        clickRow(activity, "Oral Route");
        assertTrue(section(activity) instanceof PharmacokineticsDetailFragment);
        assertEquals("Oral Route", text(activity, R.id.monograph_pharmacokinetic_detail_title));
        assertTrue(web(activity, R.id.monograph_pharmacokinetic_detail_detail).contains("Bioavailability"));
        back(activity);
        assertTrue(section(activity) instanceof PharmacokineticsListFragment);
        click(activity.findViewById(R.id.monograph_pharmacokinetics_view_notes_button));
        assertEquals("Pharmacokinetics notes", text(activity, R.id.monograph_pharmacokinetic_detail_title));
        assertTrue(web(activity, R.id.monograph_pharmacokinetic_detail_detail).contains("Well absorbed"));
        back(activity);

        openFromDrawer(activity, "Administration");
        assertEquals("[Oral Administration, Oral Liquid Formulations]", rows(activity).toString());
        clickRow(activity, "Oral Liquid Formulations");
        assertTrue(section(activity) instanceof AdministrationDetailFragment);
        assertEquals("Oral Liquid Formulations", text(activity, R.id.monograph_administration_detail_title));
        assertTrue(web(activity, R.id.monograph_administration_detail_detail).contains("Shake the suspension"));
        back(activity);
        assertTrue(section(activity) instanceof AdministrationListFragment);
        back(activity);
        assertTrue(current(activity) instanceof MonographIndexFragment);
    }

    @Test
    public void ivCompatibilityListsAgentsThenResultsByKind() {
        MainActivity activity = openIndex(1, 0);
        openFromIndex(activity, "IV Compatibility");
        assertTrue(section(activity) instanceof IvCompatibilityAgentsFragment);
        assertEquals("[Amoxicillin, Heparin]", rows(activity).toString());

        clickRow(activity, "Amoxicillin");
        assertTrue(section(activity) instanceof MonographIvCompatibilityFragment);
        assertEquals("of Amoxicillin", text(activity, R.id.monograph_iv_compatibility_agent_textview));
        assertEquals("[Y-site,   Gentamicin,   Heparin, Solution,   Dextrose 5%,   Sodium chloride 0.9%,"
                + " Admixture,   Metronidazole, Syringe,   Lidocaine]", rows(activity).toString());
        // One code per pair: C compatible, I incompatible; a pair reported both ways is uncertain (U).
        ExpandableListView tree = find(section(activity).getView(), ExpandableListView.class);
        StringBuilder icons = new StringBuilder();
        for (int g = 0; g < tree.getExpandableListAdapter().getGroupCount(); g++) {
            for (int c = 0; c < tree.getExpandableListAdapter().getChildrenCount(g); c++) {
                View row = tree.getExpandableListAdapter().getChildView(g, c, false, null, tree);
                int res = shadowOf(((ImageView) row.findViewById(R.id.iv_compat_child_icon)).getDrawable()).getCreatedFromResId();
                icons.append(res == R.drawable.mono_iv_greenc_icon ? "C" : res == R.drawable.mono_iv_redi_icon ? "I"
                        : res == R.drawable.mono_iv_yellowu_icon ? "U" : "?");
            }
        }
        assertEquals("ICICUC", icons.toString());

        back(activity);
        assertTrue(section(activity) instanceof IvCompatibilityAgentsFragment);
        back(activity);
        assertTrue(current(activity) instanceof MonographIndexFragment);
    }

    @Test
    public void howSuppliedLeadsToProductDetailPhotosAndDefinitions() {
        TestSupport.useServer(context());
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        MainActivity activity = openIndex(1, 0);
        openFromIndex(activity, "How Supplied");
        assertTrue(section(activity) instanceof HowSuppliedListFragment);
        assertEquals("[Amoxicillin 250 mg/5 mL powder for oral suspension, Amoxicillin 500 mg oral capsule]",
                rows(activity).toString());
        clickRow(activity, "Amoxicillin 500 mg oral capsule");
        assertTrue(section(activity) instanceof HowSuppliedProductsFragment);
        assertEquals("[Amoxisamp | Sample Pharma Inc | 50001-0101]", rows(activity).toString());

        clickRow(activity, "Amoxisamp");
        assertTrue(current(activity) instanceof ProductDetailFragment);
        assertEquals("Amoxisamp | NDC: 50001-0101 | Sample Pharma Inc | Rx | Pregnancy risk ratings"
                + " | 1st trimester | No evidence of risk in humans (sample)"
                + " | 2nd trimester | No evidence of risk in humans (sample)"
                + " | 3rd trimester | No evidence of risk in humans (sample) | TE code | AB"
                + " | Storage | Store at 20 to 25 degrees C | Classifications | Antibacterials | Penicillins"
                + " | Aminopenicillins | Package | NDC: 5000101011 | Description | Bottle, 30 capsules"
                + " | Active ingredients | Amoxicillin 500 mg | Inactive ingredients | Gelatin, Magnesium stearate",
                texts(current(activity).getView()));

        // The package photo comes from the local blob (8 px), then from the photo stand-in (64 px).
        ViewPager pager = find(current(activity).getView(), ViewPager.class);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.product_detail_package_image_pager_dots).getVisibility());
        TestSupport.waitFor(() -> {
            ImageView image = find(pager, ImageView.class);
            return image != null && image.getDrawable() instanceof android.graphics.drawable.BitmapDrawable
                    && ((android.graphics.drawable.BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64;
        });

        shadowOf(activity).clickMenuItem(R.id.action_show_pregnancy_and_orange_book_definitions);
        TestSupport.idle();
        assertTrue(current(activity) instanceof DefinitionsFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.pregnancy_risk_definitions_layout).getVisibility());

        back(activity);
        assertTrue(current(activity) instanceof ProductDetailFragment);
        back(activity);
        assertTrue(section(activity) instanceof HowSuppliedProductsFragment);
        back(activity);
        assertTrue(section(activity) instanceof HowSuppliedListFragment);
        back(activity);
        assertTrue(current(activity) instanceof MonographIndexFragment);
    }

    @Test
    public void interactionsItemOfTheIndexOpensTheInteractionsBuilder() {
        MainActivity activity = openIndex(3, 0);
        openFromIndex(activity, "Interactions");
        assertTrue(current(activity) instanceof InteractionsBuilderFragment);
        // The builder is a top-level screen: Back leads Home, as for every tab.
        back(activity);
        assertTrue(current(activity) instanceof HomeFragment);
    }

    @Test
    public void duplicatesAndProductHitsOpenProductDetail() {
        MainActivity activity = openIndex(2, 0);
        openFromIndex(activity, "How Supplied");
        clickRow(activity, "Warfarin sodium 5 mg oral tablet");
        assertEquals("[Warfasamp | Multiple products | Sample Pharma Inc | 50001-0303]", rows(activity).toString());
        clickRow(activity, "Warfasamp");
        assertTrue(section(activity) instanceof DuplicatesFragment);
        assertEquals("[Warfasamp 5 mg oral tablet | Sample Pharma Inc | 50001-0303,"
                + " Warfasamp 5 mg oral tablet, unit dose | Sample Pharma Inc | 50001-0303]", rows(activity).toString());
        clickRow(activity, "Warfasamp 5 mg oral tablet, unit dose");
        assertTrue(current(activity) instanceof ProductDetailFragment);
        assertEquals("Warfasamp", text(activity, R.id.monograph_product_name));
        assertTrue(texts(current(activity).getView()).contains("Carton, 10 x 10 unit-dose tablets"));
        back(activity);
        assertTrue(section(activity) instanceof DuplicatesFragment);

        // A product hit of Search opens the product inside the monograph container (as SearchResultsFragment does).
        Cursor c = DatabaseManager.getDatabase(activity, "MainDB.db").rawQuery(
                "SELECT * FROM Product WHERE ProductId = 1005", null);
        c.moveToFirst();
        Product product = new Product(c);
        c.close();
        MonographContainerFragment container = (MonographContainerFragment) current(activity);
        Bundle args = new Bundle(container.getArguments());
        args.putSerializable("MONOGRAPH_KEY", container.getMonograph());
        args.putSerializable("SELECTED_PRODUCT_DETAIL_KEY", product);
        activity.navigator.selectItemWithArgs(MonographContainerFragment.TAG, true, args);
        TestSupport.idle();
        assertTrue(section(activity) instanceof ProductDetailFragment);
        assertEquals("Lisisamp", text(activity, R.id.monograph_product_name));
        assertTrue(texts(current(activity).getView()).contains("Positive evidence of risk (sample)"));

        back(activity);
        assertTrue(section(activity) instanceof DuplicatesFragment);
    }
}
