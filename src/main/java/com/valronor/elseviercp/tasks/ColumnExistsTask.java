/*
 * Checks off the main thread whether a named column exists in a table of the main database. It
 * reads the column list from a query that returns no rows and hands the boolean to the listener on
 * the UI thread. Callers pass the table name first and the column name second to execute.
 */
package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.valronor.elseviercp.database.DatabaseManager;

import timber.log.Timber;

/**
 * An AsyncTask that checks whether a column exists in a table of the main database.
 */
public class ColumnExistsTask extends AsyncTask<String, Void, Boolean> {

    private ColumnExistsListener listener;

    private Context context;

    public ColumnExistsTask(Context context, ColumnExistsListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... params) {

        SQLiteDatabase db = DatabaseManager.getDatabase(context, "MainDB.db");

        Cursor cursor = null;
        try {
            // LIMIT 0 yields the column layout without reading rows. The table name is
            // concatenated, not bound, because SQL parameters cannot name tables.
            String query = "SELECT * FROM " + params[0] + " LIMIT 0";
            cursor = db.rawQuery(query, null);
            return cursor.getColumnIndex(params[1]) != -1;
        } catch (Exception e) {
            Timber.d("When checking whether a column exists in the table, an error occurred: %s",
                    e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Any failure, including a missing table or fewer than two params, ends here and reads as
        // the column not existing.
        return false;

    }

    @Override
    protected void onPostExecute(Boolean columnExists) {
        super.onPostExecute(columnExists);
        // A null listener simply drops the result.
        if (listener != null) {
            listener.onResult(columnExists);
        }
    }

    public interface ColumnExistsListener {
        void onResult(boolean result);
    }
}
