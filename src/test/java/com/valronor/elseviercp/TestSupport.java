/*
 * Drives the app under Robolectric, which does not run services or wait for background work by
 * itself. launch sets up MainActivity and then idle repeatedly drains the main looper, turns
 * startService intents into created services, destroys services that stopped themselves and
 * watches the AsyncTask pool until things stay quiet. signIn, installSampleDb and useServer write
 * the preferences and database the app reads at startup, so they must run before launch. The
 * static server, running and launched lists persist across tests in the same process.
 */
package com.valronor.elseviercp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubs.SampleDb;
import stubs.StubServer;

/**
 * Starts the app as the launcher and the system would under Robolectric: runs the services it
 * starts, lets background tasks finish, and gives it the stand-in server and sample content.
 */
public final class TestSupport {

    /**
     * Started lazily on first use and then reused by every later test in the process.
     */
    private static StubServer server;
    /**
     * Services created by runStartedServices that have not yet stopped themselves; kept between
     * calls so a later pass can destroy them.
     */
    private static final List<ServiceController<? extends Service>> running = new ArrayList<>();

    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Tokens as a finished login leaves them, granted by the stand-in's sign-in. */
    public static void signIn(Context context) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(useServer(context).baseUrl() + "/oauth/token").openConnection();
            c.setDoOutput(true);
            // setDoOutput makes HttpURLConnection send a POST; any network or JSON failure is
            // rethrown as IllegalStateException.
            c.getOutputStream().write("grant_type=password&username=demo&password=demo123".getBytes(StandardCharsets.UTF_8));
            JSONObject tokens = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            PreferenceStore.setString(context, "ACCESS_TOKEN_KEY", tokens.getString("access_token"));
            PreferenceStore.setString(context, "REFRESH_TOKEN_KEY", tokens.getString("refresh_token"));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException(e);
        }
        PreferenceStore.setString(context, "USERNAME_KEY", "demo");
    }

    /** MainDB.db built from stubs/sql, with the search index and recent tables the app builds. */
    public static void installSampleDb(Context context) {
        DatabaseManager.clearDatabases();
        SampleDb.build(new File(context.getFilesDir(), "MainDB.db"));
        DatabaseManager.rebuildMonographSearchIndex(context);
        // One recent table for each of the types 0, 1 and 2.
        for (int type = 0; type < 3; type++) {
            DatabaseManager.createRecentTable(context, type, false);
        }
        // As an installed download leaves them: current data, installed by this app version, so
        // the launch-time update check (DownloadHelper.checkForUpdates) has nothing to do.
        PreferenceStore.setInt(context, "KEY_RESTORE_DATABASE_ON_VERSION", 45);
        // The current time marks the data as fresh; DownloadJobsTest.installed overwrites it
        // afterwards with an older time.
        PreferenceStore.setLong(context, "FINAL_UPDATED_KEY", System.currentTimeMillis());
    }

    /** Starts the stand-in server once and points the app's URL settings at it. */
    public static StubServer useServer(Context context) {
        if (server == null) {
            // Port 0 lets the system pick a free port, which baseUrl then reports.
            server = StubServer.start(0);
        }
        // Both URLs are rewritten on every call, so a test that redirected API_BASE_URL_KEY
        // elsewhere is pointed back here.
        PreferenceStore.setString(context, "API_BASE_URL_KEY", server.baseUrl());
        PreferenceStore.setString(context, "PHOTO_BASE_URL_KEY", server.baseUrl());
        return server;
    }

    /** Every MainActivity launched and not yet closed by closeLaunched. */
    private static final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    public static ActivityController<MainActivity> launch() {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // idle afterwards lets launch-time services and tasks finish before the caller looks.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(controller);
        idle();
        return controller;
    }

    /** Closes the screens earlier tests left running: they would still get this test's broadcasts. */
    public static void closeLaunched() {
        for (ActivityController<MainActivity> controller : launched) {
            // An activity that has already finished itself is skipped, so it is not destroyed a
            // second time.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        launched.clear();
    }

    /** Runs each service the app asked to start, and destroys it once it stops itself, as the system would. */
    private static boolean runStartedServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean ran = false;
        // Iterates over a copy because entries are removed from running inside the loop.
        for (ServiceController<? extends Service> service : new ArrayList<>(running)) {
            if (shadowOf(service.get()).isStoppedBySelf()) {
                // As on a device, what the service posted before it stopped reaches the main thread first.
                shadowOf(Looper.getMainLooper()).idle();
                running.remove(service);
                service.destroy();
                ran = true;
            }
        }
        Intent intent;
        // Drains every intent the app passed to startService. Each one becomes a created service
        // that gets one startCommand with flags 0 and start id 1.
        while ((intent = app.getNextStartedService()) != null) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                running.add(Robolectric.buildService(type, intent).create().startCommand(0, 1));
                ran = true;
            } catch (ClassNotFoundException e) {
                // The intent named a class missing from the test classpath.
                throw new IllegalStateException(e);
            }
        }
        // True when any service was destroyed or started in this pass, which idle counts as
        // activity.
        return ran;
    }

    /** Runs the main looper, started services and AsyncTasks until nothing has happened for a while. */
    public static void idle() {
        // A hard 20 s cap; unlike waitFor, reaching it returns without failing.
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        // Needs 8 consecutive quiet passes about 40 ms apart, so roughly 320 ms with nothing
        // happening.
        while (quiet < 8 && System.currentTimeMillis() < end) {
            ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            // Busy when a service was started or destroyed, or when the AsyncTask pool has a
            // running or queued task; a task that blocks a pool thread keeps this true until the
            // 20 s cap.
            boolean busy = runStartedServices() | tasks.getActiveCount() > 0 | !tasks.getQueue().isEmpty();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            // Any busy pass resets the quiet count to zero.
            quiet = busy ? 0 : quiet + 1;
            sleep(40);
        }
    }

    /** Idles until the condition holds; fails after 60 s (a loaded machine is slow). */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        // The condition is checked before each pass; once it holds, idle lets the work it set off
        // settle.
        while (!holds(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            sleep(40);
        }
        idle();
    }

    /** False also while the app's worker has the shared database handle closed under the test's read. */
    private static boolean holds(BooleanSupplier condition) {
        try {
            return condition.getAsBoolean();
        } catch (IllegalStateException closedUnderTheRead) {
            return false;
        }
    }

    public static void click(View view) {
        view.performClick();
        idle();
    }

    public static void clickId(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** Drags a row sideways across most of its width, as a finger would. */
    public static void swipe(Activity activity, View row) {
        // Starts 10 px inside the row's left edge, halfway down, in screen coordinates.
        int[] at = new int[2];
        row.getLocationOnScreen(at);
        float y = at[1] + row.getHeight() / 2f;
        float x = at[0] + 10;
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Five moves, each 30 ms apart, advance by 16% of the width; for a 1000 px row the
            // finger goes through x+160 up to x+800, and the UP event lands at x+800.
            window.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 30, MotionEvent.ACTION_MOVE, x + row.getWidth() * 0.16f * step, y, 0));
        }
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x + row.getWidth() * 0.8f, y, 0));
        // Advances the main looper's clock by one second so delayed posts and animations started
        // by the swipe run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        idle();
    }

    /** The fragment shown in main_container. */
    public static Fragment current(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
