/*
 * Robolectric tests of what MainActivity shows at launch, depending on how much is set up first.
 * With no setup it opens on login. Once signed in it opens on the first-time download, and with
 * the sample database installed as well it opens on Home. Setup through TestSupport must run
 * before launch because launch picks the first screen. The other tests cover navigation from Home,
 * the progress overlay across threads, and a content database missing a table.
 */
package com.valronor.elseviercp.start;

import static com.valronor.elseviercp.TestSupport.click;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.MainTab;
import com.valronor.elseviercp.ui.adr.AdverseReactionsFragment;
import com.valronor.elseviercp.ui.drugid.DrugIdentifierFragment;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.interactions.InteractionsBuilderFragment;
import com.valronor.elseviercp.ui.login.LoginFragment;
import com.valronor.elseviercp.ui.search.SearchFragment;
import com.valronor.elseviercp.ui.settings.FirstTimeUserFragment;
import com.valronor.elseviercp.ui.settings.SettingsFragment;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.ProgressHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstLaunchShowsLoginUnblocked() {
        MainActivity activity = TestSupport.launch().get();

        assertTrue(current(activity) instanceof LoginFragment);
        // No dialog was shown, or the last one is already gone, so nothing blocks the login
        // screen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog == null || !dialog.isShowing());
        assertFalse(PreferenceHelper.isFilesMoveNeeded(activity));
    }

    @Test
    public void signedInWithoutContentShowsFirstTimeDownload() {
        TestSupport.signIn(context());

        MainActivity activity = TestSupport.launch().get();

        assertTrue(current(activity) instanceof FirstTimeUserFragment);
    }

    @Test
    public void homeButtonsTabsAndBackOpenTheirScreens() {
        TestSupport.signIn(context());
        TestSupport.installSampleDb(context());
        MainActivity activity = TestSupport.launch().get();
        assertTrue(current(activity) instanceof HomeFragment);

        int[] buttons = {R.id.home_search, R.id.home_ddi, R.id.home_adr, R.id.home_drug_id, R.id.home_settings};
        Class<?>[] screens = {SearchFragment.class, InteractionsBuilderFragment.class,
                AdverseReactionsFragment.class, DrugIdentifierFragment.class, SettingsFragment.class};
        // Buttons and screens are matched by index. After each button, back must return to Home so
        // the next button can be found.
        for (int i = 0; i < buttons.length; i++) {
            TestSupport.clickId(activity, buttons[i]);
            assertEquals(screens[i], current(activity).getClass());
            activity.onBackPressed();
            TestSupport.idle();
            assertTrue(current(activity) instanceof HomeFragment);
        }

        click(activity.bottomNav.getChildAt(MainTab.INTERACTIONS_TAB.index));
        assertTrue(current(activity) instanceof InteractionsBuilderFragment);
        // Selecting a tab must also move the selected state in the bottom bar, away from Home.
        assertTrue(activity.bottomNav.getChildAt(MainTab.INTERACTIONS_TAB.index).isSelected());
        assertFalse(activity.bottomNav.getChildAt(MainTab.HOME_TAB.index).isSelected());
    }

    @Test
    public void overlayAskedForTwiceFromABackgroundThreadIsOneDialogThatHides() throws InterruptedException {
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity activity = app.get();
        // Both show calls come from a thread that is not the main thread, before anything posted
        // to the main looper has run. The single hide afterwards must leave no shown dialog still
        // showing, so the two requests must not leave two overlays behind.
        Thread worker = new Thread(() -> {
            ProgressHelper.showProgress(activity, true);
            ProgressHelper.showProgress(activity, true);
        });
        worker.start();
        worker.join();
        TestSupport.idle();
        ProgressHelper.hideProgress(activity, true);
        TestSupport.idle();

        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog.isShowing());
        }
        // Takes the activity through pause, stop and destroy after the dialog checks.
        app.pause().stop().destroy();
    }

    @Test
    public void tabWithMissingTableOffersUpdate() {
        TestSupport.signIn(context());
        TestSupport.installSampleDb(context());
        // The table is dropped after the sample database is installed and before launch, so the
        // app starts with content that lacks only that table.
        DatabaseManager.getDatabase(context(), "MainDB.db").execSQL("DROP TABLE DrugIdentification");
        MainActivity activity = TestSupport.launch().get();

        click(activity.bottomNav.getChildAt(MainTab.DRUG_ID_TAB.index));

        // Tapping the Drug ID tab shows the missing-tables dialog rather than failing.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.missing_tables_desc),
                org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
    }
}
