/*
 * Only the first tab passed in is checked. Its tableName is looked up in sqlite_master, and a
 * zero-row result posts the event from the background thread. A null database, null params or null
 * first tab posts nothing.
 */
package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.event.FeatureUnavilEvent;
import com.valronor.elseviercp.ui.MainTab;

import org.greenrobot.eventbus.EventBus;

/**
 * An AsyncTask that checks whether the table of a tab exists in the main database and
 * posts a {@link FeatureUnavilEvent} if it does not.
 */
public class FeatureAvailabilityTask extends AsyncTask<MainTab, Void, Void> {

    private final Context context;

    public FeatureAvailabilityTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(MainTab... params) {

        SQLiteDatabase db = DatabaseManager.getDatabase(context, "MainDB.db");
        if (db == null || params == null) {
            return null;
        }
        if (params[0] == null) {
            return null;
        }
        String query = "select DISTINCT tbl_name from sqlite_master where tbl_name = ?";
        // String.valueOf turns a null tableName into the text null, which is then looked up as a
        // table name.
        Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(params[0].tableName)});
        if (cursor != null) {
            if (cursor.getCount() <= 0) {
                // Plain post, not sticky, so only subscribers registered at that moment receive
                // it.
                EventBus.getDefault().post(new FeatureUnavilEvent());
            }
            cursor.close();
        }
        return null;
    }
}
