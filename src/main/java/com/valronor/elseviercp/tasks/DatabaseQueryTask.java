/*
 * Runs one raw SQL query off the main thread against a database chosen by name and delivers the
 * cursor, tagged with the caller's request id, on the UI thread. onPreExecute opens the database
 * and may show a progress bar. doInBackground runs the query and fully evaluates it. onPostExecute
 * or onCancelled hides the bar and either hands over the cursor or closes it. A callback that
 * reports itself stale gets nothing, and a failed query closes the database instead of calling
 * back.
 */
package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.util.ProgressHelper;

import timber.log.Timber;

public class DatabaseQueryTask extends AsyncTask<String, Void, Cursor> {

    int requestId;

    boolean skipProgress;

    String databaseName;

    SQLiteDatabase database;

    Context context;

    DatabaseQueryCallback callback;

    public DatabaseQueryTask(Context context, int requestId, String databaseName,
                             DatabaseQueryCallback callback) {
        this.context = context;
        this.requestId = requestId;
        this.databaseName = databaseName;
        this.callback = callback;
    }

    @Override
    protected Cursor doInBackground(String... params) {

        // check if we have been cancelled
        if (isCancelled()) {
            return null;
        }

        // perform the actual query
        Cursor cursor = null;
        String query = params[0];
        try {
            // A bad statement leaves cursor null, which onPostExecute treats as failure.
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException ignored) {
        }

        // check if we have been cancelled
        if (isCancelled()) {
            if (cursor != null) {
                cursor.close();
            }
            return null;
        }

        // force the query to completely finish by counting its rows
        long start = System.currentTimeMillis();
        if (cursor != null) {
            cursor.getCount();
        }

        // The logged time covers only the forced row count, because start is taken after rawQuery
        // returns.
        Timber.d("query [%dms] = %s", System.currentTimeMillis() - start, query);
        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {

        if (!skipProgress) {
            ProgressHelper.hideProgressBar(context);
        }

        // On a null cursor, the database opened in onPreExecute is closed and the callback never
        // runs.
        if (isCancelled() || cursor == null) {
            database.close();
            return;
        }

        // isStale lets the owner refuse a result it no longer wants; the cursor is then not
        // delivered but closed here.
        if (!callback.isStale()) {
            callback.onQueryResult(requestId, cursor);
        } else {
            cursor.close();
        }

    }

    @Override
    protected void onPreExecute() {
        if (!skipProgress) {
            ProgressHelper.showProgressBar(context);
        }
        // Opened on the UI thread before doInBackground reads this field.
        database = DatabaseManager.getDatabase(context, databaseName);
    }

    @Override
    protected void onCancelled(Cursor cursor) {
        if (!skipProgress) {
            ProgressHelper.hideProgressBar(context);
        }
        if (cursor != null) {
            cursor.close();
        }
        super.onCancelled(cursor);
    }

    /**
     * Must be set before execute, because onPreExecute reads it to decide whether to show the bar;
     * the same flag then decides whether the bar is hidden.
     */
    public void setSkipProgress(boolean skipProgress) {
        this.skipProgress = skipProgress;
    }

    public interface DatabaseQueryCallback {
        /**
         * Receives the cursor, and the task does not close it afterwards, so closing it falls to
         * the implementer.
         */
        void onQueryResult(int requestId, Cursor c);

        /**
         * Checked on the UI thread just before delivery; returning true makes the task close the
         * cursor itself.
         */
        boolean isStale();
    }

}
