package com.valronor.elseviercp.monograph;

import static com.valronor.elseviercp.TestSupport.click;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Monograph;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.search.monograph.MonographIndexFragment;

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
}
