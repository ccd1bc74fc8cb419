/*
 * Robolectric tests cover the drug identification screen: typing an imprint, suggestions and the
 * single-match view, searches and their counts, filter tabs, list and card views, group
 * drill-down, the photo light box and back navigation. setUp signs in, installs the sample
 * database, launches MainActivity and opens Drug ID. Every test then works through the activity
 * field. The helpers that change the screen (type, search, menu, pick) all end in settle, which
 * drains posted work and 500 ms of delayed work. Assertions therefore see the screen after
 * deferred updates. Result counts are read from the action bar title, such as "2 results", and
 * from the results RecyclerView's adapter.
 */
package com.valronor.elseviercp.drugid;

import static com.valronor.elseviercp.TestSupport.click;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.adapter.DrugCardAdapter;
import com.valronor.elseviercp.adapter.DrugResultsAdapter;
import com.valronor.elseviercp.adapter.ImagePagerViewHolder;
import com.valronor.elseviercp.application.ElsevierApplication;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.tasks.BitmapCache;
import com.valronor.elseviercp.ui.LightBoxActivity;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.MainTab;
import com.valronor.elseviercp.ui.drugid.DrugColor;
import com.valronor.elseviercp.ui.drugid.DrugFilterItem;
import com.valronor.elseviercp.ui.drugid.DrugIdentifierFragment;
import com.valronor.elseviercp.ui.drugid.DrugScoring;
import com.valronor.elseviercp.ui.drugid.DrugShape;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.search.monograph.ProductDetailFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class DrugIdTest {

    /**
     * The activity under test: set in openDrugId and replaced by a fresh launch in the bottom-bar
     * test.
     */
    private MainActivity activity;

    @Before
    public void openDrugId() {
        // Sign-in and the sample database must both be in place before launch so that Home opens
        // and the Drug ID searches have data.
        TestSupport.signIn(context());
        TestSupport.installSampleDb(context());
        activity = TestSupport.launch().get();
        TestSupport.clickId(activity, R.id.home_drug_id);
        // Every test starts on DrugIdentifierFragment; a failure here means the home button did
        // not open it.
        assertTrue(current(activity) instanceof DrugIdentifierFragment);
    }

    /** Runs posted and delayed work and a layout pass. */
    private static void settle() {
        // The first idle runs posted work, advancing the clock 500 ms releases delayed posts, and
        // the second idle runs anything those posts queued.
        TestSupport.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        TestSupport.idle();
    }

    private void type(String text) {
        ((EditText) activity.findViewById(R.id.drug_id_search_edit_text)).setText(text);
        settle();
    }

    private void search(String text) {
        type(text);
        ((EditText) activity.findViewById(R.id.drug_id_search_edit_text)).onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        settle();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private RecyclerView results() {
        return activity.findViewById(R.id.lst_drug_search);
    }

    private void menu(int id) {
        // Clicks the options-menu item through the activity, as a user tap would, then settles.
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    private View tab(int index) {
        // Children of the tabs view are the filter tabs by position. The tests use 0 for shape, 1
        // for colour and 3 for scoring.
        return ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(index);
    }

    private String tabValue(int index) {
        return ((TextView) tab(index).findViewById(R.id.drug_id_value_textview)).getText().toString();
    }

    /** Taps a filter tab, then the grid cell of the given item. */
    private void pick(int tabIndex, DrugFilterItem... items) {
        click(tab(tabIndex));
        settle();
        // Opening a tab shows the filter view pager, which every later step of pick needs.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager).getVisibility());
        GridView grid = null;
        // Each filter page fragment carries a "page_index" argument. The grid is taken from the
        // page whose index matches the tab, and stays null if none does.
        for (Fragment f : current(activity).getChildFragmentManager().getFragments()) {
            if (f.getArguments().getInt("page_index") == tabIndex) {
                grid = (GridView) f.getView();
            }
        }
        for (DrugFilterItem item : items) {
            for (int i = 0; i < grid.getAdapter().getCount(); i++) {
                // Items are compared by identity, which suffices for the enum-like constants
                // passed in. Every matching cell is clicked, so several items select several
                // values.
                if (grid.getAdapter().getItem(i) == item) {
                    // getChildAt(i) pairs cell i with item i only while the grid shows all its
                    // items without scrolling.
                    grid.performItemClick(grid.getChildAt(i), i, i);
                }
            }
        }
        settle();
    }

    @Test
    public void p1_imprintShowsSuggestionsOrDrugMatch() {
        // Before any input, the placeholder shows the start message.
        assertEquals(activity.getString(R.string.drug_id_results_placeholder_message_start),
                text(R.id.drug_id_results_placeholder_text_view));

        // "S 5" is contained in two imprints, so the suggestion list shows instead of a single
        // match.
        type("S 5");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drug_id_suggestions_wrapper).getVisibility());
        RecyclerView suggestions = activity.findViewById(R.id.drug_id_suggestions);
        assertEquals(2, suggestions.getAdapter().getItemCount());
        // "WS 5" ends with the text, "AXS 500" only holds it: the closer match comes first.
        assertEquals("WS 5", ((TextView) suggestions.getChildAt(0)).getText().toString());
        assertEquals("AXS 500", ((TextView) suggestions.getChildAt(1)).getText().toString());

        // "AXS" matches one imprint, so the screen switches to the drug-match view with that
        // drug's imprint and name.
        type("AXS");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drug_match_view).getVisibility());
        assertEquals("Drug match", text(R.id.suggestions_text_view));
        assertEquals("AXS 500", text(R.id.drug_imprint_text_view));
        assertEquals("Amoxisamp 500 mg oral capsule", text(R.id.drug_name_text_view));

        // Tapping the match opens the product detail, with the product passed under the
        // "ProductKey" argument.
        click(activity.findViewById(R.id.drug_match_view));
        settle();
        assertTrue(current(activity) instanceof ProductDetailFragment);
        assertEquals("1001", ((Product) current(activity).getArguments().getSerializable("ProductKey")).ProductId);
    }

    @Test
    public void p2_searchShowsCountNoneOrTooMany() {
        type("S 5");
        // Tapping a suggestion copies its imprint into the search box and runs the search, giving
        // one result.
        click(((RecyclerView) activity.findViewById(R.id.drug_id_suggestions)).getChildAt(0));
        settle();
        assertEquals("WS 5", text(R.id.drug_id_search_edit_text));
        assertEquals("1 results", title());
        assertEquals(1, results().getAdapter().getItemCount());

        // Searching the typed text itself returns both imprints that contain it.
        search("S 5");
        assertEquals("2 results", title());
        assertEquals(View.VISIBLE, results().getVisibility());

        // No match gives "0 results" and the none placeholder.
        search("ZZZ");
        assertEquals("0 results", title());
        assertEquals(activity.getString(R.string.drug_id_results_placeholder_message_none),
                text(R.id.drug_id_results_placeholder_text_view));

        // A recursive CTE inserts 250 rows imprinted "QQ". DrugItemVersion runs 1 to 250, so every
        // row differs.
        DatabaseManager.getDatabase(context(), "MainDB.db").execSQL("WITH RECURSIVE n(i) AS (SELECT 1 UNION ALL SELECT i + 1 FROM n WHERE i < 250) "
                + "INSERT INTO DrugIdentification (ProductId, PackageId, PackageVersion, DrugItemId, DrugItemVersion, Imprint) "
                + "SELECT 1008, 2008, 1, 3008, i, 'QQ' FROM n");
        search("QQ");
        // With 250 matches the title still states the count, but the list is hidden and the
        // too-many placeholder shown.
        assertEquals("250 results", title());
        assertEquals(activity.getString(R.string.drug_id_results_placeholder_message_too_many),
                text(R.id.drug_id_results_placeholder_text_view));
        assertEquals(View.GONE, results().getVisibility());
    }

    @Test
    public void p3_filtersNarrowResultsDoneSearchesResetClears() {
        pick(0, DrugShape.ROUND);
        assertEquals("Round", tabValue(0));
        // Done closes the filter pager and searches with the shape filter alone, as no text was
        // typed: 4 results.
        menu(R.id.action_done);
        assertEquals(View.GONE, activity.findViewById(R.id.view_pager).getVisibility());
        assertEquals("4 results", title());

        // A second filter narrows the previous result, so filters combine: Round and Scored leave
        // 1.
        pick(3, DrugScoring.SCORED);
        assertEquals("Scored", tabValue(3));
        menu(R.id.action_done);
        assertEquals("1 results", title());

        // Reset asks for confirmation first. Confirming sets every tab back to All, empties the
        // box and restores the start placeholder.
        menu(R.id.action_reset);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals("All", tabValue(0));
        assertEquals("All", tabValue(3));
        assertEquals("", text(R.id.drug_id_search_edit_text));
        assertEquals(activity.getString(R.string.drug_id_results_placeholder_message_start),
                text(R.id.drug_id_results_placeholder_text_view));
    }

    @Test
    public void p4_switchViewTogglesListAndCards() {
        search("S 5");
        // Results start in the list layout.
        assertTrue(results().getAdapter() instanceof DrugResultsAdapter);

        // The switch-view item swaps the adapter on the same RecyclerView, to cards here and back
        // to the list below.
        menu(R.id.action_switch_view);
        assertTrue(results().getAdapter() instanceof DrugCardAdapter);
        // Amoxisamp has two photos: its card is a photo pager.
        assertTrue(results().findViewHolderForAdapterPosition(0) instanceof ImagePagerViewHolder);
        // Each photo in the card's pager is fitted to the pager's size.
        ViewPager pager = ((ImagePagerViewHolder) results().findViewHolderForAdapterPosition(0)).pager;
        Bitmap photo = ((BitmapDrawable) ((ImageView) pager.getChildAt(0)).getDrawable()).getBitmap();
        // Only the width is compared: the first pager photo must have been scaled to the pager's
        // width.
        assertEquals(pager.getWidth(), photo.getWidth());

        menu(R.id.action_switch_view);
        assertTrue(results().getAdapter() instanceof DrugResultsAdapter);
    }

    @Test
    public void p5_groupListsProductsProductOpensDetailBackReturns() {
        // "WS 5" gives one result row standing for a group. Tapping it lists the group's two
        // products, and the title changes to a product count.
        search("WS 5");
        click(results().getChildAt(0));
        settle();
        assertEquals("2 products", title());
        assertEquals(2, results().getAdapter().getItemCount());

        // Back from the group list returns to the search result with its earlier count.
        activity.onBackPressed();
        settle();
        assertTrue(current(activity) instanceof DrugIdentifierFragment);
        assertEquals("1 results", title());

        click(results().getChildAt(0));
        settle();
        // First tap opens the group, second opens its first product, whose id is checked in the
        // detail arguments.
        click(results().getChildAt(0));
        settle();
        assertTrue(current(activity) instanceof ProductDetailFragment);
        assertEquals("1003", ((Product) current(activity).getArguments().getSerializable("ProductKey")).ProductId);

        // Back from the detail lands on the search results with one row, not on the two-product
        // list.
        activity.onBackPressed();
        settle();
        assertTrue(current(activity) instanceof DrugIdentifierFragment);
        assertEquals("1 results", title());
        assertEquals(1, results().getAdapter().getItemCount());
    }

    /** The colour of the photo's thumbnail in the app's database. */
    private static int thumbnailColour(Photo photo) {
        // Reads the stored resized PNG for the photo's filename and version. A matching row must
        // exist, since the result of moveToFirst is not checked.
        Cursor c = DatabaseManager.getDatabase(context(), "MainDB.db").rawQuery(
                "SELECT ImageData FROM Photo_Image_Resized WHERE Filename = ? AND Version = ?",
                new String[]{photo.Filename, String.valueOf(photo.Version)});
        c.moveToFirst();
        byte[] png = c.getBlob(0);
        c.close();
        // The top-left pixel of the decoded thumbnail serves as the photo's colour.
        return BitmapFactory.decodeByteArray(png, 0, png.length).getPixel(0, 0);
    }

    @Test
    public void p6_photoOpensLightBoxWithLocalThumbAndDownloadedPhotos() {
        search("S 5");
        ImageView thumb = results().getChildAt(0).findViewById(R.id.product_thumbnail_image_view);
        // The thumbnail is already a bitmap from the local database before any server or network
        // is set up.
        assertTrue(thumb.getDrawable() instanceof BitmapDrawable);

        // The test server and a connected Wi-Fi network are set up only after the thumbnail check,
        // so the light box can fetch the full photos.
        TestSupport.useServer(context());
        shadowOf(context().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));

        click(thumb);
        // Tapping the thumbnail starts LightBoxActivity with both of the product's photos under
        // "drugreference".
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LightBoxActivity.class.getName(), intent.getComponent().getClassName());
        ArrayList<Photo> photos = intent.getParcelableArrayListExtra("drugreference");
        assertEquals(2, photos.size());

        // The light box is built from that same intent, so it receives exactly the photos the
        // results screen sent.
        LightBoxActivity lightBox = Robolectric.buildActivity(LightBoxActivity.class, intent).setup().get();
        ViewPager pager = lightBox.findViewById(R.id.lightbox_view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        BitmapCache cache = ElsevierApplication.getInstance().getBitmapCache();
        // The bitmap cache is keyed by filename. The wait ends only when both full photos have
        // arrived.
        TestSupport.waitFor(() -> cache.get(photos.get(0).Filename) != null && cache.get(photos.get(1).Filename) != null);
        Bitmap full = cache.get(photos.get(0).Filename);
        assertTrue(full.getWidth() > 8);
        // Each photo is its own, in its thumbnail's colour.
        assertEquals(thumbnailColour(photos.get(0)), full.getPixel(0, 0));
        assertEquals(thumbnailColour(photos.get(1)), cache.get(photos.get(1).Filename).getPixel(0, 0));
        assertNotEquals(full.getPixel(0, 0), cache.get(photos.get(1).Filename).getPixel(0, 0));

        // Paging to the second photo and then closing must finish the light box.
        pager.setCurrentItem(1);
        settle();
        assertEquals(1, pager.getCurrentItem());
        click(lightBox.findViewById(R.id.light_box_close_button));
        assertTrue(lightBox.isFinishing());
    }

    @Test
    public void bottomBarTabOpensDrugIdThatKeepsItsScreenWhileTyping() {
        // A fresh launch starts on Home, so the bottom bar, not the home button, is what opens
        // Drug ID here.
        activity = TestSupport.launch().get();
        // The first visit adds Drug ID with a back-stack entry; the second finds it under Back's entry to Home.
        for (int visit = 0; visit < 2; visit++) {
            TestSupport.clickId(activity, R.id.home_search);
            // The bottom-bar tab is found by its MainTab index among the navigation view's
            // children.
            click(activity.bottomNav.getChildAt(MainTab.DRUG_ID_TAB.index));
            type("S 5");
            // Typing must leave Drug ID in place, with its two suggestions, rather than moving to
            // another screen.
            assertTrue(current(activity) instanceof DrugIdentifierFragment);
            assertEquals(2, ((RecyclerView) activity.findViewById(R.id.drug_id_suggestions)).getAdapter().getItemCount());
            // Back returns to Home so the second visit repeats the same route.
            activity.onBackPressed();
            settle();
        }
    }

    @Test
    public void twoColorsMatchOnlyItemsOfBothColors() {
        // Selecting both colours keeps only items that have both, and the tab lists them joined by
        // a comma and a newline.
        pick(1, DrugColor.PINK, DrugColor.WHITE);
        assertEquals("Pink,\nWhite", tabValue(1));
        menu(R.id.action_done);
        assertEquals("1 results", title());
        assertEquals("Amoxisamp 500 mg oral capsule", ((TextView) results().getChildAt(0)
                .findViewById(R.id.product_name_text_view)).getText().toString());
    }

    @Test
    public void unscoredIncludesItemsWithoutScoring() {
        // "OL 10" followed by Unscored keeps one result, so items with no scoring value count as
        // unscored.
        search("OL 10");
        pick(3, DrugScoring.UNSCORED);
        menu(R.id.action_done);
        assertEquals("1 results", title());
    }

    @Test
    public void backClosesOpenFilterThenLeavesScreen() {
        search("S 5");
        // Opening the shape tab shows the filter pager over the current results.
        click(tab(0));
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_pager).getVisibility());

        // The first Back only closes the filter pager; the fragment and its two results stay.
        activity.onBackPressed();
        settle();
        assertTrue(current(activity) instanceof DrugIdentifierFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.view_pager).getVisibility());
        assertEquals("2 results", title());

        // With no filter open, the second Back leaves Drug ID for Home.
        activity.onBackPressed();
        settle();
        assertTrue(current(activity) instanceof HomeFragment);
    }
}
