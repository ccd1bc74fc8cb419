package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.util.ProgressHelper;

public class QueryTask extends AsyncTask<String, Void, Cursor> {

    int requestId;

    boolean useMainDb, keepOpen;

    SQLiteDatabase database;

    Context context;

    QueryCallback callback;

    public QueryTask(Context context, boolean useMainDb, int requestId, boolean keepOpen,
                     QueryCallback callback) {
        this.context = context;
        this.useMainDb = useMainDb;
        this.requestId = requestId;
        this.keepOpen = keepOpen;
        this.callback = callback;
    }

    @Override
    protected Cursor doInBackground(String... params) {
        try {
            // Waits 300 ms, so a task cancelled during this pause skips the query entirely.
            Thread.sleep(300);
        } catch (InterruptedException ignored) {
        }
        if (isCancelled()) {
            return null;
        }
        Cursor cursor = null;
        String query = params[0];
        try {
            // A SQL error leaves cursor null, which onPostExecute handles like cancellation.
            cursor = database.rawQuery(query, null);
        } catch (SQLiteException ignored) {
        }
        return cursor;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        ProgressHelper.hideProgressBar(context);
        // On cancel or failure the database is closed here. On success the callback owns the
        // cursor and must close it unless keepOpen is true.
        if (isCancelled() || cursor == null) {
            database.close();
            return;
        } else {
            callback.onQueryResult(requestId, cursor, keepOpen);
        }
    }

    @Override
    protected void onPreExecute() {
        ProgressHelper.showProgressBar(context);
        // The database is opened here on the UI thread, before doInBackground uses it.
        if (useMainDb) {
            database = DatabaseManager.getDatabase(context, "MainDB.db");
        } else {
            database = DatabaseManager.getDatabase(context, "SecondaryDB.db");
        }
    }

    @Override
    protected void onCancelled(Cursor cursor) {
        ProgressHelper.hideProgressBar(context);
        // A query that finished after the cancel is never delivered, so its cursor is closed here.
        if (cursor != null) {
            cursor.close();
        }
        super.onCancelled(cursor);
    }

    public interface QueryCallback {
        /**
         * Process the cursor after the query has completed.  If keepOpen is false, remember to close the cursor.
         *
         * @param requestId The requestId of the query originator.
         * @param c         The result of the query.
         * @param keepOpen  If false, remember to close this cursor.
         */
        void onQueryResult(int requestId, Cursor c, boolean keepOpen);
    }
}
