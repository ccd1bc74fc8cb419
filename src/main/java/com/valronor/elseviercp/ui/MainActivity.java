/*
 * Hosts the bottom-navigation shell. onCreate wires BottomNav to a BottomNavListener and a
 * FragmentNavigator, shows the start screen, then checks for content updates. Each resume checks
 * that the local database has its search table and, if not, runs DatabaseCopyTask followed by the
 * indexing service. EventBus events drive the progress display, finished file moves and missing
 * feature tables, and onResumeFragments replays sticky events so state posted while paused is not
 * lost. Intents carrying GO_TO_UPDATES_KEY open the Settings tab with the intent's extras.
 */
package com.valronor.elseviercp.ui;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.download.DownloadHelper;
import com.valronor.elseviercp.navigation.BottomNavListener;
import com.valronor.elseviercp.navigation.FragmentNavigator;
import com.valronor.elseviercp.pojo.event.BackPressedEvent;
import com.valronor.elseviercp.pojo.event.DisplayProgressBarEvent;
import com.valronor.elseviercp.pojo.event.FeatureUnavilEvent;
import com.valronor.elseviercp.pojo.event.FilesMovedEvent;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.service.MoveFilesService;
import com.valronor.elseviercp.tasks.DatabaseCopyTask;
import com.valronor.elseviercp.tasks.DatabaseIndexingTask;
import com.valronor.elseviercp.tasks.FeatureAvailabilityTask;
import com.valronor.elseviercp.ui.base.BaseActivity;
import com.valronor.elseviercp.ui.base.BaseFragment;
import com.valronor.elseviercp.ui.custom.BottomNav;
import com.valronor.elseviercp.ui.login.LoginFragment;
import com.valronor.elseviercp.util.ActivityStateHelper;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.ProgressHelper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends BaseActivity {

    public BottomNav bottomNav;

    ProgressBar mProgressBar;

    /**
     * The current copy task, kept so that startDatabaseUpdate can refuse to start a second one.
     */
    DatabaseCopyTask dbTask;

    public FragmentNavigator navigator;
    BottomNavListener tabClickListener;


    /**
     * Treats the database as needing a copy when it opens but has no MonographSearch table, and a
     * query error counts the same way. Nothing starts when getDatabase returns null.
     */
    private void checkDatabase() {

        boolean dbExists = false;

        SQLiteDatabase database = DatabaseManager.getDatabase(this, "MainDB.db");

        if (database != null) {
            try {
                Cursor cursor = DatabaseManager.getDatabase(this, "MainDB.db").rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='MonographSearch'", null);
                if (cursor != null) {
                    if (cursor.getCount() > 0) {
                        dbExists = true;
                    }
                    cursor.close();
                }
            } catch (SQLiteException ignored) {
            }
        }

        // Example: a database that opens but is empty gives a cursor count of 0, so dbExists stays
        // false and the copy starts.
        if (!dbExists && DatabaseManager.getDatabase(this, "MainDB.db") != null) {
            startDatabaseUpdate();
        }
    }

    public void setBottomNavVisible(boolean visible) {
        bottomNav.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void hideProgressBar() {
        mProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Super is deliberately not called, so no instance state is saved.
    }

    /**
     * Does nothing while an earlier task is pending or running; only a FINISHED or absent task
     * allows a new copy, so repeated resumes don't stack copies.
     */
    public void startDatabaseUpdate() {
        if (dbTask != null && dbTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }

        dbTask = new DatabaseCopyTask(this, new DatabaseCopyTask.CompletionListener() {
            @Override
            public void onComplete() {
                // Indexing starts only from the completion callback, so it runs after the copy
                // finishes.
                startService(new Intent(MainActivity.this, DatabaseIndexingTask.class));
            }
        });
        // The thread-pool executor runs the copy alongside other AsyncTasks instead of queuing it
        // behind them on the default serial executor.
        dbTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Empties the back stack before selecting the login screen, so the login screen is not stacked
     * on top of earlier screens.
     */
    public void openLoginScreen() {
        clearBackStack(); // Clear all fragments from the primary view
        navigator.selectItem(LoginFragment.TAG, false);
    }

    @Override
    public void onBackPressed() {
        // Assumes the main container holds a BaseFragment. Screens that show navigation get a
        // BackPressedEvent for subscribers to handle, and any other screen closes the activity.
        BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.main_container);
        if (fragment.showsNavigation()) {
            EventBus.getDefault().post(new BackPressedEvent());
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Remove update related preferences
        PreferenceStore.remove(this, "MANUALLY_CANCEL_UPDATE_KEY");
        PreferenceStore.remove(this, "KEY_CORRUPT_DB_DOWNLOAD");

        setContentView(R.layout.main_layout);

        ButterKnife.bind(this);

        tabClickListener = new BottomNavListener(this);
        navigator = new FragmentNavigator(this);
        bottomNav.setOnTabClickListener(tabClickListener);

        // Trigger start screen to be displayed on launch
        navigator.routeToStartScreen();
        // The start screen is added first, so a login screen the update check asks for reuses it.
        getSupportFragmentManager().executePendingTransactions();
        DownloadHelper.checkForUpdates(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DisplayProgressBarEvent event) {
        if (event.showProgressBar) {
            ProgressHelper.showProgress(this, true);
        } else {
            ProgressHelper.hideProgress(this, true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Covers an activity that is already running; onResumeFragments handles the launch intent.
        if (intent.getBooleanExtra("GO_TO_UPDATES_KEY", false)) {
            // Open Settings tab with arguments to go to downloads fragment
            navigator.selectItemWithArgs(MainTab.SETTINGS_TAB.tag, false, intent.getExtras());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a missing search table is detected whenever the user returns.
        checkDatabase();
    }

    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();

        // Check for file move
        if (PreferenceHelper.isFilesMoveNeeded(this)) {
            // Move the files in a background service
            startService(new Intent(this, MoveFilesService.class));
            // The spinner stays up until a FilesMovedEvent arrives and its handler hides it.
            ProgressHelper.showProgress(this, true);
        } else {
            // A move that finished while the activity was paused leaves a sticky event; handling
            // it here hides the spinner and removes the event.
            FilesMovedEvent event = EventBus.getDefault().getStickyEvent(FilesMovedEvent.class);
            if (event != null) {
                onEventMainThread(event);
            }
        }

        // Replays the last posted progress state, so a show or hide sent while paused still takes
        // effect.
        DisplayProgressBarEvent showProgBarEvent = EventBus.getDefault().getStickyEvent(DisplayProgressBarEvent.class);
        if (showProgBarEvent != null) {
            onEventMainThread(showProgBarEvent);
        }

        // Checks the launch intent; later intents arrive through onNewIntent.
        if (getIntent().getBooleanExtra("GO_TO_UPDATES_KEY", false)) {
            // Open Settings tab with arguments to go to downloads fragment
            navigator.selectItemWithArgs(MainTab.SETTINGS_TAB.tag, false, getIntent().getExtras());
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up pops one back-stack entry asynchronously and returns true even when the stack is
        // empty.
        getSupportFragmentManager().popBackStack();
        return true;
    }

    public void checkFeatureAvailability(MainTab tab) {
        // Home and Settings have no table name, so they are never checked.
        if(tab == null || tab.tableName == null) {
            return;
        }

        FeatureAvailabilityTask task = new FeatureAvailabilityTask(this);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, tab);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FilesMovedEvent event) {
        ProgressHelper.hideProgress(this, true);
        // Removing the sticky event stops onResumeFragments from replaying it on the next resume.
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Pops back to the first entry inclusively, which removes every entry above it as well. For
     * example, with entries A, B and C all three are popped. The pop is asynchronous.
     */
    public void clearBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            return;
        }

        FragmentManager.BackStackEntry first = getSupportFragmentManager().getBackStackEntryAt(0);
        getSupportFragmentManager().popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeatureUnavilEvent event) {
        // Shows the missing-tables dialog and passes it the navigator.
        ActivityStateHelper.showMissingTablesDialog(this, navigator);
    }

}
