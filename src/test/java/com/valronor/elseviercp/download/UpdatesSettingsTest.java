/*
 * Robolectric tests drive MainActivity through the Updates screen, launch-time checks and
 * Settings, then read back preferences, database rows, notifications and dialogs to confirm each
 * outcome. Each test starts from the shared preparation in setUp and seeds an installed database
 * with installed(...). It then opens a screen, clicks views by id and answers dialogs with press.
 * Where background download or check work is involved, it polls with TestSupport.waitFor before
 * asserting. The helpers count, waitForDelta and press are static so the tests here can share
 * them. The other download helpers come from DownloadJobsTest. Several tests change
 * PreferenceStore keys mid-test and restore or check them later.
 */
package com.valronor.elseviercp.download;

import static com.valronor.elseviercp.TestSupport.clickId;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static com.valronor.elseviercp.download.DownloadJobsTest.dialogShowing;
import static com.valronor.elseviercp.download.DownloadJobsTest.installed;
import static com.valronor.elseviercp.download.DownloadJobsTest.network;
import static com.valronor.elseviercp.download.DownloadJobsTest.openUpdates;
import static com.valronor.elseviercp.download.DownloadJobsTest.text;
import static com.valronor.elseviercp.download.DownloadJobsTest.waitForStatus;
import static com.valronor.elseviercp.download.DownloadJobsTest.warfarinDescription;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.webkit.WebView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.event.UpdateStatusEvent;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.login.LoginFragment;
import com.valronor.elseviercp.ui.settings.UpdatesFragment;
import com.valronor.elseviercp.ui.settings.UtilityWebFragment;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.StorageUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/** D4-D7: restore, the Updates switches and notifications, launch-time checks, Settings. */
@RunWith(RobolectricTestRunner.class)
public class UpdatesSettingsTest {

    @Before
    public void setUp() {
        // Every test builds on the same preparation as the download tests, so the helpers imported
        // from DownloadJobsTest find the state they expect.
        DownloadJobsTest.prepare();
    }

    /**
     * Returns the first column of the first row of a query on MainDB.db. Callers pass aggregate
     * queries such as COUNT(*), which always yield one row, because the result of moveToFirst is
     * not checked.
     */
    static int count(String sql) {
        Cursor c = DatabaseManager.getDatabase(context(), "MainDB.db").rawQuery(sql, null);
        c.moveToFirst();
        int n = c.getInt(0);
        // The cursor is closed before returning because count is also called repeatedly inside
        // waitFor polling loops.
        c.close();
        return n;
    }

    /** Until the sample delta is applied and the update has finished. */
    static void waitForDelta() {
        // The description text alone could show up while the download is still winding down. So
        // the wait also requires hasActiveDownloads to be false before callers assert on dialogs
        // or notifications.
        TestSupport.waitFor(() -> warfarinDescription().contains("Updated by the sample delta") && !DataDownloader.hasActiveDownloads());
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click lets work posted by the button's listener run before the caller
        // checks its effects.
        TestSupport.idle();
    }

    @Test
    public void restoreDatabaseDownloadsAndInstallsTheFullDatabaseAgain() throws IOException {
        installed(0);
        // A local edit that only a full reinstall of the database is expected to discard.
        DatabaseManager.getDatabase(context(), "MainDB.db").execSQL("UPDATE Monograph SET Description = 'local edit' WHERE CpNum = 2");
        MainActivity activity = openUpdates();
        waitForStatus(activity, "Your data is up to date");

        clickId(activity, R.id.updates_restore_database_button);
        // The restore starts only after the confirmation dialog's positive button; dismissing it
        // would leave the data as is.
        press(dialogShowing(activity.getString(R.string.settings_restore_database_message)), DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor(() -> !DataDownloader.hasActiveDownloads() && warfarinDescription().contains("sample text"));

        waitForStatus(activity, "Your data is up to date");
        // The restore leaves a recorded version in preferences. Only a lower bound is asserted,
        // not an exact value.
        assertTrue(PreferenceStore.getInt(activity, "KEY_RESTORE_DATABASE_ON_VERSION") >= 45);
    }

    @Test
    public void switchesStoreSettingsCellularAsksFirstAndNotificationsFollowTheSwitch() throws IOException {
        // A mobile network makes the cellular preference decide whether the update check may
        // proceed.
        network(ConnectivityManager.TYPE_MOBILE);
        installed(2);
        MainActivity activity = openUpdates();
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);

        // Auto-update starts on, so one click turns it off, and the indication text reflects the
        // change.
        clickId(activity, R.id.updates_auto_update_switch);
        assertFalse(PreferenceHelper.isAutoUpdate(activity));
        assertTrue(text(activity, R.id.updates_settings_indication_textview).contains("Automatic updates are off"));

        // Enabling cellular is not applied on the click itself: the preference stays false until
        // the no-Wi-Fi dialog is confirmed below.
        clickId(activity, R.id.updates_cellular_switch);
        assertFalse(PreferenceHelper.isUpdateOverCellular(activity));
        press(dialogShowing(activity.getString(R.string.download_no_wifi_toggle_message)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(PreferenceHelper.isUpdateOverCellular(activity));
        // With cellular allowed on a mobile network, the check finds new data and posts an
        // availability notification; get(0) takes that first posted one.
        waitForStatus(activity, "New data available");
        Notification available = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(activity.getString(R.string.download_available), shadowOf(available).getContentTitle().toString());

        // Notifications are switched off before the update runs. The empty list at the end shows
        // the earlier availability notification was withdrawn and no completion notice was posted.
        clickId(activity, R.id.updates_notifications_switch);
        assertFalse(PreferenceHelper.isShowNotifications(activity));
        // Tapping the status row starts the download of the available delta.
        clickId(activity, R.id.updates_status_layout);
        waitForStatus(activity, "Your data is up to date");
        assertTrue(warfarinDescription().contains("Updated by the sample delta"));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void launchRebuildsMissingSearchTableAndPromptsForDataOver30DaysOld() throws IOException {
        installed(31);
        // Dropping the search table and one index gives launch something to rebuild. Both must
        // come back without any user action.
        DatabaseManager.getDatabase(context(), "MainDB.db").execSQL("DROP TABLE MonographSearch");
        DatabaseManager.getDatabase(context(), "MainDB.db").execSQL("DROP INDEX idx_AdveIncidence");
        // Files moved at an earlier start: the move's handle reset would race the rebuild.
        PreferenceHelper.setFilesMoveNeeded(context(), false);
        MainActivity activity = TestSupport.launch().get();

        // Polls sqlite_master until the dropped index reappears. The search table is then checked
        // to hold rows, not merely exist.
        TestSupport.waitFor(() -> count("SELECT COUNT(*) FROM sqlite_master WHERE name = 'idx_AdveIncidence'") == 1);
        assertTrue(count("SELECT COUNT(*) FROM MonographSearch") > 0);
        // After installed(31), launch shows the thirty-day prompt; confirming it starts the
        // update.
        press(dialogShowing(activity.getString(R.string.alert_download_thirty_days_message)), DialogInterface.BUTTON_POSITIVE);
        waitForDelta();
        // dialogShowing returns null when no dialog with that text is up, so this proves the
        // progress dialog closed once the delta was applied.
        assertNull(dialogShowing("Applying database updates..."));
    }

    @Test
    public void launchAutoUpdateDownloadsUnaskedAndNotifiesCompletionInTheBackground() throws IOException {
        installed(2);
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Pausing and stopping right after setup puts the app in the background while the
        // automatic download runs. Completion is therefore reported by a notification.
        app.pause().stop();
        waitForDelta();

        List<Notification> shown = shadowOf(app.get().getSystemService(NotificationManager.class)).getAllNotifications();
        // Exactly one notification: auto-update downloads without posting an availability notice
        // first.
        assertEquals(1, shown.size());
        assertEquals(context().getString(R.string.update_complete), shadowOf(shown.get(0)).getContentTitle().toString());
    }

    @Test
    public void launchMovesTheFilesInExternalFoldersIntoTheAppsFiles() throws IOException {
        installed(0);
        // A delta file is left in the external temp folder for the launch to move.
        File folder = new File(context().getExternalFilesDir(null), "temp");
        folder.mkdirs();
        Files.write(new File(folder, "delta_1.sql").toPath(), "SELECT 1;".getBytes(StandardCharsets.UTF_8));
        ActivityController<MainActivity> app = TestSupport.launch();
        // The files-move flag clearing is the signal that the move has finished.
        TestSupport.waitFor(() -> !PreferenceHelper.isFilesMoveNeeded(context()));
        app.pause().stop().destroy();

        File moved = new File(StorageUtils.getTempDir(context()), "delta_1.sql");
        assertEquals("SELECT 1;", new String(Files.readAllBytes(moved.toPath()), StandardCharsets.UTF_8));
        // Same contents at the destination and nothing at the source: the file is moved, not
        // copied.
        assertFalse(new File(folder, "delta_1.sql").exists());
    }

    @Test
    public void launchCheckWithARefusedTokenEndsOnLoginWithTheTokensCleared() {
        installed(2);
        // An access token the server refuses, so the launch-time check fails on credentials.
        PreferenceStore.setString(context(), "ACCESS_TOKEN_KEY", "access-not-issued");
        MainActivity activity = TestSupport.launch().get();
        String expired = activity.getString(R.string.credentials_expired_message);
        TestSupport.waitFor(() -> dialogShowing(expired) != null);
        // The expiry dialog appears over Home. Navigation to Login happens only after it is
        // confirmed.
        assertTrue(current(activity) instanceof HomeFragment);

        press(dialogShowing(expired), DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(activity) instanceof LoginFragment);
        assertNull(PreferenceStore.getString(activity, "ACCESS_TOKEN_KEY"));
        // Both tokens are cleared, not just the refused access token.
        assertNull(PreferenceStore.getString(activity, "REFRESH_TOKEN_KEY"));
    }

    @Test
    public void failedOrRefusedTokenRefreshEndsTheUpdatesCheckInAnErrorThatATapRetries() {
        installed(2);
        // Auto-update is turned off so the launch does not start a download of its own.
        PreferenceHelper.setAutoUpdate(context(), false);
        String baseUrl = PreferenceStore.getString(context(), "API_BASE_URL_KEY");
        // The original base URL and refresh token are saved so later steps can put them back and
        // show that a tap retries successfully.
        String refresh = PreferenceStore.getString(context(), "REFRESH_TOKEN_KEY");
        String failed = context().getString(R.string.settings_something_went_wrong);
        // Port 1 on the loopback address gives a URL whose requests fail to connect.
        PreferenceStore.setString(context(), "API_BASE_URL_KEY", "http://127.0.0.1:1");
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity activity = app.get();
        clickId(activity, R.id.home_settings);
        clickId(activity, R.id.settings_updates_layout);
        waitForStatus(activity, failed);

        PreferenceStore.setString(context(), "API_BASE_URL_KEY", baseUrl);
        // With the server reachable again, a refused refresh token must end in the same error
        // status.
        PreferenceStore.setString(context(), "REFRESH_TOKEN_KEY", "refresh-not-issued");
        activity.findViewById(R.id.updates_status_layout).performClick();
        // The tap switches the title to the checking state at once, before the answer arrives.
        assertEquals("Checking for updates", text(activity, R.id.updates_status_title_textview));
        waitForStatus(activity, failed);

        // With both values restored, the next tap retries and reaches the available-data status.
        PreferenceStore.setString(context(), "REFRESH_TOKEN_KEY", refresh);
        clickId(activity, R.id.updates_status_layout);
        waitForStatus(activity, "New data available");
        app.pause().stop().destroy();
    }

    @Test
    public void leavingUpdatesBeforeItsCheckAnswersLetsTheCheckFinish() {
        installed(2);
        PreferenceHelper.setAutoUpdate(context(), false);
        ActivityController<MainActivity> app = TestSupport.launch();
        MainActivity activity = app.get();
        clickId(activity, R.id.home_settings);
        activity.findViewById(R.id.settings_updates_layout).performClick();
        // Executing pending transactions attaches UpdatesFragment so its check starts. The pop
        // then removes it before the check can answer.
        activity.getSupportFragmentManager().executePendingTransactions();
        activity.getSupportFragmentManager().popBackStackImmediate();

        // The sticky event is polled rather than any view, because the fragment has already left.
        TestSupport.waitFor(() -> EventBus.getDefault().getStickyEvent(UpdateStatusEvent.class).status == 1);
        app.pause().stop().destroy();
    }

    @Test
    public void settingsShowsVersionPagesLinksUpdatesAndLogsOut() throws IOException {
        installed(0);
        MainActivity activity = TestSupport.launch().get();
        clickId(activity, R.id.home_settings);
        assertEquals("2.5.4 (1700252386)", text(activity, R.id.app_version_textview));
        // The update condition reads Wi-Fi only, because cellular updates are not enabled in this
        // test's setup.
        assertEquals("Wi-Fi only", text(activity, R.id.update_update_condition_textview));

        // rows and pages are parallel arrays: tapping rows[i] must open a web page whose HTML
        // contains pages[i].
        int[] rows = {R.id.settings_help_layout, R.id.settings_contactus_layout};
        String[] pages = {"<h1>Help</h1>", "<h1>Contact Us</h1>"};
        for (int i = 0; i < rows.length; i++) {
            clickId(activity, rows[i]);
            assertTrue(current(activity) instanceof UtilityWebFragment);
            WebView web = activity.findViewById(R.id.content_webview);
            // The page content is checked through the HTML last passed to loadDataWithBaseURL on
            // the WebView.
            assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains(pages[i]));
            // Back and idle return to Settings before the next row is tapped.
            activity.onBackPressed();
            TestSupport.idle();
        }

        clickId(activity, R.id.settings_legal_layout);
        // The legal and terms rows start an outside activity whose data string is the page URL,
        // rather than an in-app fragment.
        Intent legal = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://www.publisher.example/privacypolicy", legal.getDataString());
        clickId(activity, R.id.settings_tnc_layout);
        assertEquals("http://www.publisher.example/EULA_non-Apple_apps", shadowOf(activity).getNextStartedActivity().getDataString());

        clickId(activity, R.id.settings_updates_layout);
        assertTrue(current(activity) instanceof UpdatesFragment);
        activity.onBackPressed();
        TestSupport.idle();

        clickId(activity, R.id.logout_button);
        // Logout only happens after the confirmation dialog. It returns to Login with the access
        // token removed.
        press(dialogShowing(activity.getString(R.string.logout_message)), DialogInterface.BUTTON_POSITIVE);
        assertTrue(current(activity) instanceof LoginFragment);
        assertNull(PreferenceStore.getString(activity, "ACCESS_TOKEN_KEY"));
    }

    @Test
    public void indexRebuildsWithTheMainDatabaseGoneLeaveItClosed() {
        installed(0);
        // With the database file deleted, both rebuild calls below run against a missing database.
        assertTrue(context().deleteFile("MainDB.db"));

        DatabaseManager.rebuildMonographSearchIndex(context());
        DatabaseManager.rebuildIndexes(context());
        // Neither rebuild reopens or recreates the file, so getDatabase still returns null.
        assertNull(DatabaseManager.getDatabase(context(), "MainDB.db"));
    }
}
