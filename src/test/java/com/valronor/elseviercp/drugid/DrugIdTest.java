package com.valronor.elseviercp.drugid;

import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.drugid.DrugIdentifierFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class DrugIdTest {

    private MainActivity activity;

    @Before
    public void openDrugId() {
        TestSupport.signIn(context());
        TestSupport.installSampleDb(context());
        activity = TestSupport.launch().get();
        TestSupport.clickId(activity, R.id.home_drug_id);
        assertTrue(current(activity) instanceof DrugIdentifierFragment);
    }

    /** Runs posted work, delayed work and a layout pass. */
    private static void settle() {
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

    private RecyclerView results() {
        return activity.findViewById(R.id.lst_drug_search);
    }

    @Test
    public void p1_imprintShowsSuggestionsOrDrugMatch() {
        assertEquals(activity.getString(R.string.drug_id_results_placeholder_message_start),
                text(R.id.drug_id_results_placeholder_text_view));

        type("L 1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drug_id_suggestions_wrapper).getVisibility());
        RecyclerView suggestions = activity.findViewById(R.id.drug_id_suggestions);
        assertEquals(2, suggestions.getAdapter().getItemCount());
        assertEquals("L 10", ((TextView) suggestions.getChildAt(0)).getText().toString());
        assertEquals("OL 10", ((TextView) suggestions.getChildAt(1)).getText().toString());

        type("MOX");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.drug_match_view).getVisibility());
        assertEquals("Drug match", text(R.id.suggestions_text_view));
        assertEquals("MOX 500", text(R.id.drug_imprint_text_view));
        assertEquals("Moxatab 500 mg oral capsule", text(R.id.drug_name_text_view));
    }
}
