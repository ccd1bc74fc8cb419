/*
 * Loads a monograph's interaction text from the MonoInte table by CpNum and renders it as styled
 * HTML in a WebView. The fragment is its own query callback: refreshContent starts the task,
 * onQueryResult fills the view, and isStale reports stale once the view is gone. onPause cancels a
 * running query and flags it, so that onResume starts it again.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.KeyboardUtils;

public class MonographInteractionsFragment extends MonographTypeFragment implements
        DatabaseQueryTask.DatabaseQueryCallback {

    // Task instance for loading the interactions text
    private DatabaseQueryTask interactionsTask;
    private boolean interactionsPaused = false;    // check whether tasks were interrupted

    @Override
    public void onQueryResult(int id, Cursor cursor) {
        // With no matching row the WebView is left unchanged; with several rows, only the first
        // row's InteractionText is shown.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();

            String interactions = cursor.getString(cursor.getColumnIndex("InteractionText"));

            WebView webView = (WebView) getView().findViewById(R.id.monograph_interactions_body);
            // The asset base URL lets relative references in the generated HTML resolve to files
            // packaged in the app's assets.
            webView.loadDataWithBaseURL("file:///android_asset/",
                    KeyboardUtils.buildStyledHtml("Interaction", interactions),
                    "text/html", "UTF-8", null);
        }
    }

    @Override
    public boolean isStale() {
        return (getView() == null);
    }

    @Override
    protected void refreshContent() {
        interactionsPaused = false;     // clear the 'paused' flag when we reload the content
        final String query = "SELECT * FROM MonoInte"
                + " WHERE CpNum = " + monograph.CpNum
                + ";";
        // Run the query to load the interactions text
        interactionsTask = new DatabaseQueryTask(getActivity(), 0, "MainDB.db", this);
        interactionsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, query);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.monograph_interactions_fragment, container, false);
        setHasOptionsMenu(true);
        return v;
    }

    @Override
    public void onPause() {
        if (interactionsTask != null && interactionsTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel tasks and track that they were paused for an 'onResume refresh'
            interactionsTask.cancel(true);
            interactionsPaused = true;
        }

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        AnalyticsTracker.trackScreen(getActivity(), getString(R.string.ga_screen_Interactions));

        // if the activity was paused while the tasks were still running, in onResume we reload
        if (interactionsPaused == true) {
            // refreshContent clears interactionsPaused, so one interrupted pause causes one
            // reload.
            refreshContent();
        }

        // Each time this screen resumes, the host's title bar is made visible, provided the host
        // and its view exist.
        if (host != null && host.getView() != null) {
            View titleBar = host.getView().findViewById(R.id.monograph_title_bar);
            titleBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getTabPosition() {
        return 8;
    }
}
