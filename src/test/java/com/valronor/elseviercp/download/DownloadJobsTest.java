/*
 * Runs the app's data download jobs against the StubServer: the first-run download, the Updates
 * check with its delta, pause and resume, and failed file replies. prepare resets the static state
 * the app keeps between tests, signs in and sets Wi-Fi. GatedHost can sit between the app and the
 * server to hold a file reply halfway, drop it, ignore the Range header or refuse a file. While a
 * held download is running, until drives services and the main looper without idling; after that,
 * TestSupport.waitFor is used.
 */
package com.valronor.elseviercp.download;

import static com.valronor.elseviercp.TestSupport.clickId;
import static com.valronor.elseviercp.TestSupport.context;
import static com.valronor.elseviercp.TestSupport.current;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valronor.elseviercp.R;
import com.valronor.elseviercp.TestSupport;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.MainActivity;
import com.valronor.elseviercp.ui.home.HomeFragment;
import com.valronor.elseviercp.ui.settings.FirstTimeUserFragment;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.StorageUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import stubs.StubServer;

/** D1-D3: first-run download, the Updates check with its delta, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    /**
     * 86,400,000 ms.
     */
    static final long DAY = 24L * 3600 * 1000;
    StubServer server;
    GatedHost gated;

    @Before
    public void setUp() {
        server = prepare();
    }

    /** Signed in at the stand-in, on Wi-Fi, with no status left over. */
    static StubServer prepare() {
        // Activities, sticky EventBus events and DataDownloader's task list are all static, so
        // they carry over from the previous test unless cleared here.
        TestSupport.closeLaunched();
        EventBus.getDefault().removeAllStickyEvents();
        DataDownloader.getDownloadTasks().clear();
        TestSupport.signIn(context());
        network(ConnectivityManager.TYPE_WIFI);
        return TestSupport.useServer(context());
    }

    @After
    public void tearDown() {
        // Releasing the latch lets any handler still waiting in forward finish before the server
        // stops.
        if (gated != null) {
            gated.open.countDown();
            gated.http.stop(0);
        }
    }

    static void network(Integer type) {
        ConnectivityManager cm = context().getSystemService(ConnectivityManager.class);
        // A null type leaves the app with no active network.
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(MainActivity activity, int id) {
        View view = activity.findViewById(id);
        // isShown is false unless the view and all its ancestors are visible and attached to a
        // window.
        return view != null && view.isShown();
    }

    /** The sample database, installed some days ago (the stand-in's delta is an hour old). */
    static void installed(long daysOld) {
        TestSupport.installSampleDb(context());
        EventBus.getDefault().removeAllStickyEvents();
        // Replaces the current time that installSampleDb wrote; e.g. daysOld 2 sets it to now
        // minus 172,800,000 ms.
        PreferenceStore.setLong(context(), "FINAL_UPDATED_KEY", System.currentTimeMillis() - daysOld * DAY);
    }

    static String warfarinDescription() {
        // The Description of the CpNum 2 row is where the tests look for the delta's text.
        Cursor c = DatabaseManager.getDatabase(context(), "MainDB.db").rawQuery("SELECT Description FROM Monograph WHERE CpNum = ?", new String[]{"2"});
        c.moveToFirst();
        String description = c.getString(0);
        c.close();
        return description;
    }

    /** The showing alert with this message, or null. */
    static AlertDialog dialogShowing(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    static long partial(String name) {
        // File.length is 0 for a file that does not exist yet, so this reads 0 until the first
        // bytes land in the temp dir.
        return new File(StorageUtils.getTempDir(context()), name).length();
    }

    /**
     * Runs started services and the main looper until done holds. Unlike TestSupport.waitFor it
     * does not idle afterwards: a running download ticks on the main looper until it ends.
     */
    static void until(BooleanSupplier done) throws IOException {
        // Each pass starts at most one pending service, which is never destroyed, then drains the
        // main looper and sleeps 40 ms.
        for (long end = System.currentTimeMillis() + 60000; !done.getAsBoolean(); ) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            try {
                if (intent != null) {
                    Robolectric.buildService(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class), intent).create().startCommand(0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(40);
            } catch (ClassNotFoundException | InterruptedException e) {
                throw new IOException(e);
            }
        }
    }

    static MainActivity openUpdates() {
        MainActivity activity = TestSupport.launch().get();
        clickId(activity, R.id.home_settings);
        clickId(activity, R.id.settings_updates_layout);
        return activity;
    }

    static void waitForStatus(MainActivity activity, String title) {
        TestSupport.waitFor(() -> title.equals(text(activity, R.id.updates_status_title_textview)));
    }

    @Test
    public void firstRunDownloadInstallsTheDatabaseThenContinueGoesHome() {
        MainActivity activity = TestSupport.launch().get();
        // With no database installed, the launch on Wi-Fi starts the first-run download by itself;
        // the continue button appears once it has finished.
        TestSupport.waitFor(() -> shown(activity, R.id.first_time_user_continue_button));

        assertTrue(current(activity) instanceof FirstTimeUserFragment);
        assertEquals("Download complete", text(activity, R.id.first_time_user_status_textview));
        assertTrue(StorageUtils.hasMainDatabase(activity));
        clickId(activity, R.id.first_time_user_continue_button);
        assertTrue(current(activity) instanceof HomeFragment);
        assertTrue(warfarinDescription().contains("Warfarin"));
    }

    @Test
    public void cancellingTheFirstDownloadReturnsToTheStartPanel() throws IOException {
        gated = new GatedHost(server.baseUrl());
        gated.cut = true;
        // Not launched through TestSupport.launch: its idle would wait out the 20 s cap while the
        // reply is held.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first half of the file has reached the temp dir and the reply is now held.
        until(() -> partial("MainDB.db") > 0);

        activity.findViewById(R.id.first_time_user_download_cancel_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cancel is confirmed while the reply is held; releasing it with cut set then ends the
        // connection short.
        gated.open.countDown();
        TestSupport.waitFor(() -> DataDownloader.getDownloadTasks().isEmpty());

        assertTrue(shown(activity, R.id.start_download_start_download_button));
        assertFalse(shown(activity, R.id.first_time_user_download_progressbar));
        assertFalse(StorageUtils.hasMainDatabase(activity));
    }

    @Test
    public void withoutNetworkTheFirstRunShowsTheErrorDialog() {
        network(null);
        MainActivity activity = TestSupport.launch().get();

        assertTrue(dialogShowing(activity.getString(R.string.alert_network_error_message)) != null);
        assertTrue(shown(activity, R.id.start_download_start_download_button));
    }

    @Test
    public void updatesCheckFindsTheDeltaThenTapDownloadsAndAppliesIt() throws IOException {
        installed(2);
        // With auto update off, the check only reports the delta and the tap below starts the
        // download.
        PreferenceHelper.setAutoUpdate(context(), false);
        MainActivity activity = openUpdates();
        waitForStatus(activity, "New data available");
        assertFalse(warfarinDescription().contains("Updated by the sample delta"));

        clickId(activity, R.id.updates_status_layout);
        waitForStatus(activity, "Your data is up to date");

        assertTrue(warfarinDescription().contains("Updated by the sample delta"));
        assertFalse("Not yet updated".equals(text(activity, R.id.updates_last_updated_textview)));

        // The app sends the time of the data it now has: the applied delta is not offered again.
        clickId(activity, R.id.updates_status_layout);
        // Waits for the second check to finish, whatever its result, before asserting on it.
        TestSupport.waitFor(() -> !"Checking for updates".equals(text(activity, R.id.updates_status_title_textview)));
        assertEquals("Your data is up to date", text(activity, R.id.updates_status_title_textview));
    }

    /** Starts the delta download from Updates and pauses it half-way; the rest comes once cut is cleared. */
    MainActivity pausedDelta() throws IOException {
        gated = new GatedHost(server.baseUrl());
        gated.cut = true;
        installed(2);
        PreferenceHelper.setAutoUpdate(context(), false);
        MainActivity activity = openUpdates();
        waitForStatus(activity, "New data available");
        activity.findViewById(R.id.updates_status_layout).performClick();
        // Both the partial file and the status are required, so the pause tap lands on a running
        // download.
        until(() -> partial("delta_1.sql") > 0 && "Downloading update".equals(text(activity, R.id.updates_status_title_textview)));

        activity.findViewById(R.id.updates_status_layout).performClick();
        // The second half is then dropped because cut is set; open stays counted down, so later
        // file replies are sent whole.
        gated.open.countDown();
        waitForStatus(activity, "Download paused");
        assertFalse(warfarinDescription().contains("Updated by the sample delta"));
        gated.cut = false;
        return activity;
    }

    @Test
    public void pausedDownloadResumesWithARangeRequest() throws IOException {
        MainActivity activity = pausedDelta();
        clickId(activity, R.id.updates_status_layout);
        waitForStatus(activity, "Your data is up to date");
        // Exactly one Range request, starting at a nonzero offset such as "bytes=1234-".
        assertTrue(gated.ranges.toString(), gated.ranges.size() == 1 && gated.ranges.get(0).matches("bytes=[1-9][0-9]*-"));
        assertTrue(warfarinDescription().contains("Updated by the sample delta"));
    }

    @Test
    public void pausedDownloadResumesByItselfWhenWifiReturns() throws IOException {
        MainActivity activity = pausedDelta();
        // Losing the network while paused must not change the status.
        network(null);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle();
        assertEquals("Download paused", text(activity, R.id.updates_status_title_textview));

        network(ConnectivityManager.TYPE_WIFI);
        context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForStatus(activity, "Your data is up to date");
        // The resume after Wi-Fi returns also made exactly one Range request.
        assertEquals(1, gated.ranges.size());
        assertTrue(warfarinDescription().contains("Updated by the sample delta"));
    }

    @Test
    public void pausedDownloadStartsOverWhenTheHostIgnoresTheRangeAndSendsNoLength() throws IOException {
        MainActivity activity = pausedDelta();
        // The Range header is still recorded but not forwarded, and the full file comes back
        // chunked, so the downloader has to start the file over.
        gated.wholeFiles = true;
        clickId(activity, R.id.updates_status_layout);
        waitForStatus(activity, "Your data is up to date");
        assertEquals(1, gated.ranges.size());
        assertTrue(warfarinDescription().contains("Updated by the sample delta"));
    }

    @Test
    public void pausedDownloadStartedAgainRunsOnlyTheNewTasks() throws IOException {
        MainActivity activity = pausedDelta();
        // The service gets the app's own intent again while the paused run's task is still listed.
        context().startService(new Intent(context(), DataDownloader.class)
                .putExtra("FILE_URLS_RESPONSE_JSON_KEY", PreferenceHelper.getLastDownloadedResponse(context())));
        waitForStatus(activity, "Your data is up to date");
        assertTrue(warfarinDescription().contains("Updated by the sample delta"));
    }

    @Test
    public void aFileTheHostRefusesOrDropsShowsTheErrorAndLeavesTheData() throws IOException {
        gated = new GatedHost(server.baseUrl());
        // Counted down at once, so no reply is held in this test.
        gated.open.countDown();
        installed(2);
        long dataTime = DataDownloader.getFinalUpdatedTime(context());
        PreferenceHelper.setAutoUpdate(context(), false);
        MainActivity activity = openUpdates();
        String error = activity.getString(R.string.settings_something_went_wrong);
        // 404 sends only headers; -1 closes the connection without a reply. Each time, the status
        // shows the error and the data and its update time are unchanged.
        for (int status : new int[]{404, -1}) {
            waitForStatus(activity, "New data available");
            gated.fileStatus = status;
            clickId(activity, R.id.updates_status_layout);
            waitForStatus(activity, error);
            assertFalse(warfarinDescription().contains("Updated by the sample delta"));
            assertEquals(dataTime, DataDownloader.getFinalUpdatedTime(context()));
            // A tap on the error checks again.
            clickId(activity, R.id.updates_status_layout);
        }
        waitForStatus(activity, "New data available");
        // Zero turns the failure off, so the next tap downloads and applies the delta.
        gated.fileStatus = 0;
        clickId(activity, R.id.updates_status_layout);
        waitForStatus(activity, "Your data is up to date");
        assertTrue(warfarinDescription().contains("Updated by the sample delta"));
    }

    /**
     * Forwards every request to the stand-in. A data file reply stops after its first half until
     * open is counted down; with cut set it then ends there, as a dropped connection would. With
     * fileStatus set a data file gets that status instead (-1: the connection closes unanswered);
     * with wholeFiles set the Range header is not passed on and the reply has no Content-Length.
     */
    static final class GatedHost {
        final HttpServer http;
        final CountDownLatch open = new CountDownLatch(1);
        /**
         * Every Range header received, whether or not it was passed on.
         */
        final List<String> ranges = new CopyOnWriteArrayList<>();
        /**
         * Volatile because the test thread sets these flags while handler threads read them.
         */
        volatile boolean cut;
        volatile boolean wholeFiles;
        volatile int fileStatus;

        GatedHost(String target) throws IOException {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            // A cached pool gives each request its own thread, so a reply waiting on open does not
            // block other requests.
            http.setExecutor(Executors.newCachedThreadPool());
            http.createContext("/", ex -> forward(ex, target));
            http.start();
            // Only the API base URL is redirected here; photo URLs still point at the server.
            PreferenceStore.setString(context(), "API_BASE_URL_KEY", "http://127.0.0.1:" + http.getAddress().getPort());
        }

        private void forward(HttpExchange ex, String target) throws IOException {
            String path = ex.getRequestURI().toString();
            HttpURLConnection c = (HttpURLConnection) new URL(target + path).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            String range = ex.getRequestHeaders().getFirst("Range");
            if (range != null) {
                ranges.add(range);
                if (!wholeFiles) {
                    c.setRequestProperty("Range", range);
                }
            }
            // Only data file paths under /files/ fail; other calls, such as GetFileUrls, still
            // pass through.
            if (fileStatus != 0 && path.startsWith("/files/")) {
                if (fileStatus > 0) {
                    ex.sendResponseHeaders(fileStatus, -1);
                }
                ex.close();
                return;
            }
            c.setRequestProperty("Authorization", ex.getRequestHeaders().getFirst("Authorization"));
            if ("POST".equals(ex.getRequestMethod())) {
                c.setDoOutput(true);
                c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            }
            // Replies of 400 or above are read from the error stream, which may be null, in which
            // case the body is empty.
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            if (path.endsWith("GetFileUrls")) {
                String local = "http://127.0.0.1:" + http.getAddress().getPort();
                // File URLs in the GetFileUrls reply are rewritten to this host, so the file
                // downloads also pass through the gate.
                body = new String(body, StandardCharsets.UTF_8).replace(target, local).getBytes(StandardCharsets.UTF_8);
            }
            // In HttpServer, -1 means no body, 0 means a chunked body of unknown length (used for
            // wholeFiles file replies), and any other value is a fixed Content-Length.
            ex.sendResponseHeaders(c.getResponseCode(), body.length == 0 ? -1 : wholeFiles && path.startsWith("/files/") ? 0 : body.length);
            OutputStream out = ex.getResponseBody();
            // Only file replies are split; e.g. a 1000-byte file sends 500 bytes and then waits on
            // open.
            int half = path.startsWith("/files/") ? body.length / 2 : body.length;
            try {
                out.write(body, 0, half);
                out.flush();
                if (half < body.length) {
                    open.await();
                    if (cut) {
                        // Throwing skips the second write, and the catch closes the exchange with
                        // the declared length unmet, so the client sees a dropped connection.
                        throw new IOException("cut");
                    }
                    out.write(body, half, body.length - half);
                }
                ex.close();
            } catch (InterruptedException | IOException e) {
                // Also covers an interrupted wait or a client that already hung up; the exchange
                // is closed in every case.
                ex.close();
            }
        }
    }
}
