/*
 * Shows the IV compatibility agents for the current monograph's CpNum, and skips the list when
 * there is only one. refreshContent hides the view and starts a CompatibilityQueryTask, but only
 * while the list has no adapter. onQueryResult then either opens the single agent or shows the
 * list. onPause cancels a running query and sets resumeRequested, so onResume runs refreshContent
 * again. Opening an agent sends its CpNum and Description to MonographIvCompatibilityFragment
 * through host.replaceFragment.
 */
package com.valronor.elseviercp.ui.search.monograph;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.valronor.elseviercp.R;
import com.valronor.elseviercp.tasks.DatabaseQueryTask;
import com.valronor.elseviercp.tasks.DatabaseQueryTask.DatabaseQueryCallback;
import com.valronor.elseviercp.util.ProgressHelper;

public class IvCompatibilityAgentsFragment extends MonographTypeFragment implements DatabaseQueryCallback, AdapterView.OnItemClickListener {
    /**
     * True only when onPause cancelled a running query, so that onResume knows to query again.
     */
    private boolean resumeRequested = false;
    private CompatibilityQueryTask queryTask;

    @Override
    protected void refreshContent() {
        // Reset up front, so a refresh that finds the list already filled also clears a pending
        // request.
        resumeRequested = false;


        ListView listView = (ListView) getView().findViewById(R.id.monograph_administration_listview);

        Adapter adapter = listView.getAdapter();

        // A list with an adapter has already shown its results, so later refreshes do nothing.
        if (null == adapter) {
            // The view stays hidden until the result decides between opening a single agent and
            // showing the list; in the single-agent case it is never shown.
            getView().setVisibility(View.GONE);

            queryTask = new CompatibilityQueryTask(getActivity(), 0, "MainDB.db", this);
            queryTask.setSkipProgress(true);
            queryTask.runQuery(monograph.CpNum);
        }
    }

    @Override
    public boolean isStale() {
        // Also stale without host, because results navigate through it.
        return getView() == null || host == null;
    }

    @Override
    public int getTabPosition() {
        return 16;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.monograph_iv_compatibility_agents_fragment, container, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent.getAdapter() instanceof CompatibilityCursorAdapter) {
            Cursor cursor = ((CompatibilityCursorAdapter) parent.getAdapter()).getCursor();
            cursor.moveToPosition(position);
            showCompatibilityProduct(cursor, true);
        }
    }

    @Override
    public void onPause() {
        if (null != queryTask && queryTask.getStatus() == AsyncTask.Status.RUNNING) {
            queryTask.cancel(true);
            // Only a cancelled running query sets the flag; a finished one needs no re-run.
            resumeRequested = true;
        }

        super.onPause();
    }

    @Override
    public void onResume() {

        super.onResume();
        if (resumeRequested)
            refreshContent();
        getView().requestFocus();
    }

    @Override
    public void onQueryResult(int token, Cursor cursor) {
        // get list view,  update
        if (cursor.getCount() == 1) {
            cursor.moveToFirst();
            // A tap in the list always passes true, but an automatic open passes the inverse of
            // the first-section flag. For example, arguments with IS_FIRST_SECTION_KEY true pass
            // false to host.replaceFragment.
            showCompatibilityProduct(cursor, !isFirstSection());
        } else {
            getView().setVisibility(View.VISIBLE);

            ListView listView = (ListView) getView().findViewById(R.id.monograph_administration_listview);

            listView.setOnItemClickListener(this);

            // autoRequery false: the adapter does not re-run the query when the data changes.
            listView.setAdapter(new CompatibilityCursorAdapter(getActivity(), cursor, false));

            ProgressHelper.hideProgressBar(getActivity());
        }
    }

    private boolean isFirstSection() {
        Bundle arguments = getArguments();
        // Missing arguments keys default to false, so by default an automatic open passes true.
        return arguments.getBoolean("IS_FIRST_SECTION_KEY", false);
    }

    private void showCompatibilityProduct(Cursor cursor, boolean fromAgents) {
        // Load up the compatibility product info
        String cpnum = cursor.getString(cursor.getColumnIndex("CpNum"));
        String description = cursor.getString(cursor.getColumnIndex("Description"));

        Bundle bundle = new Bundle();
        bundle.putString("KEY_CPNUM", cpnum);
        bundle.putString("KEY_DESCRIPTION", description);

        Fragment fragment = new MonographIvCompatibilityFragment();
        // The same bundle is both set as the fragment's arguments and handed to
        // host.replaceFragment.
        fragment.setArguments(bundle);
        host.replaceFragment(fragment, bundle, fromAgents);
    }

    /**
     * Custom CursorAdapter for the listview of IV compatibility products
     */
    private class CompatibilityCursorAdapter extends CursorAdapter {
        public CompatibilityCursorAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            String description;

            description = cursor.getString(cursor.getColumnIndex("Description"));

            TextView textView;

            textView = (TextView) view.findViewById(R.id.pharmacokinetics_childview_text);
            textView.setText(description);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Passing the parent with attachToRoot false keeps the row's layout parameters without
            // adding it to the list.
            return inflater.inflate(R.layout.monograph_pharmacokinetics_listview_childview, parent, false);
        }
    }

    /**
     * Custom DatabaseQueryTask class for doing the initial query
     */
    public static class CompatibilityQueryTask extends DatabaseQueryTask {
        /**
         * Basic constructor
         * @param context The Android Context
         * @param token The query token
         * @param databaseName The database file
         * @param callback The interface to be implemented (typically the calling Activity/Fragment/whatever)
         */
        public CompatibilityQueryTask(Context context, int token, String databaseName, DatabaseQueryCallback callback) {
            super(context, token, databaseName, callback);
        }

        public void runQuery(String cpnum) {
            // rowid is aliased as _id because CursorAdapter needs an _id column.
            String statement = "SELECT rowid _id, * from MonographIVCompatibilityProduct WHERE cpNum = " + cpnum;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, statement);
        }
    }
}
