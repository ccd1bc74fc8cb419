package com.valronor.elseviercp.monograph;

import static com.valronor.elseviercp.TestSupport.click;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.model.MonoMenuEntry;
import com.valronor.elseviercp.ui.search.monograph.MonographContainerFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographIndexFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographMechanismFragment;
import com.valronor.elseviercp.ui.search.monograph.MonographOverviewFragment;

import org.junit.Test;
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
}
