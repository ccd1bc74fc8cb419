/*
 * Runs on the IntentService worker thread to rebuild or create four indexes in the main database.
 * Sticky events show and then hide a progress bar around the work, and analytics records the start
 * and stop times. It first lists the existing index names from sqlite_master. For each of four
 * fixed names, it then runs REINDEX if the index is listed, or the matching create statement if
 * not. The cursor is a field because onDestroy, which runs after the work, closes it.
 */
package com.valronor.elseviercp.tasks;

import android.app.IntentService;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.DrugInteractionMap;
import com.valronor.elseviercp.pojo.LifestyleInteractionMap;
import com.valronor.elseviercp.pojo.Product;
import com.valronor.elseviercp.pojo.event.DisplayProgressBarEvent;
import com.valronor.elseviercp.util.AnalyticsTracker;

import timber.log.Timber;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class DatabaseIndexingTask extends IntentService {
    Cursor cursor;
    public DatabaseIndexingTask() {
        super("indexingTask");
    }

    /**
     * The index name is concatenated unquoted, so it must be a plain identifier; only the fixed
     * names below are passed.
     */
    private static String buildReindexQuery(String indexName) {
        return "REINDEX " + indexName;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AnalyticsTracker.trackEvent(DatabaseIndexingTask.this, "indexingTask", "indexingStopped", "time", System.currentTimeMillis());
        Timber.d("IndexingStop");
        cursor.close();
        // Sticky, so a screen that subscribes later still learns that the bar should be hidden.
        EventBus.getDefault().postSticky(new DisplayProgressBarEvent(false));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A sticky post lets a subscriber that registers after this point still see that indexing
        // is under way.
        EventBus.getDefault().postSticky(new DisplayProgressBarEvent(true));
        SQLiteDatabase database  = DatabaseManager.getDatabase(DatabaseIndexingTask.this, "MainDB.db");
        Timber.d("IndexingStart");
        AnalyticsTracker.trackEvent(DatabaseIndexingTask.this, "indexingTask", "indexingStart", "time", System.currentTimeMillis());
        // Only rows of type index are read, and their names fill indexList for the existence
        // checks below.
        cursor = database.rawQuery("SELECT name FROM sqlite_master WHERE type=? ORDER BY name", new String[]{"index"});
        ArrayList<String> indexList = new ArrayList<>();
        while (cursor.moveToNext()) {
            indexList.add(cursor.getString(cursor.getColumnIndex("name")));
        }
        // Rebuild indices.
        database.execSQL(
                indexList.contains("DDIInteractions") ?
                        buildReindexQuery("DDIInteractions") :
                        DrugInteractionMap.getCreateIndexQuery());
        // Each statement picks REINDEX when the index is already listed and the create query
        // otherwise; for example, a database lacking LDIInteractions gets
        // LifestyleInteractionMap's create statement.
        database.execSQL(
                indexList.contains("LDIInteractions") ?
                        buildReindexQuery("LDIInteractions") :
                        LifestyleInteractionMap.getCreateIndexQuery());
        database.execSQL(
                indexList.contains("DuplicateProductIndex") ?
                        buildReindexQuery("DuplicateProductIndex") :
                        Product.getCreateIndexQuery());
        // This create statement is written inline and uses IF NOT EXISTS.
        database.execSQL(
                indexList.contains("idx_AdveIncidence") ?
                        buildReindexQuery("idx_AdveIncidence") :
                        "CREATE INDEX IF NOT EXISTS idx_AdveIncidence ON AdveIncidence (CpNum, GsTermId, MonographType)");
    }
}
