/*
 * Keeps one shared handle each for the main SQLite file and the secondary file, opening each
 * lazily and reopening it whenever the cached handle is null or closed. The main file must already
 * exist on disk, while the secondary one is created on demand. After a data update,
 * rebuildMonographSearchIndex fills a flat search table in the main database from the monograph,
 * brand-name and GsTerm tables, then ensures the recent-search tables exist in the secondary
 * database. rebuildIndexes refreshes four indexes no more than once every 30 days. Both
 * maintenance methods close the shared main handle when done, so later callers get a freshly
 * opened one.
 */
package com.valronor.elseviercp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.format.DateUtils;

import com.valronor.elseviercp.download.StatusDispatcher;
import com.valronor.elseviercp.preferences.PreferenceStore;
import com.valronor.elseviercp.util.AnalyticsTracker;
import com.valronor.elseviercp.util.NotificationHelper;
import com.valronor.elseviercp.util.PreferenceHelper;
import com.valronor.elseviercp.util.StorageUtils;
import com.valronor.elseviercp.pojo.DrugInteractionMap;
import com.valronor.elseviercp.pojo.LifestyleInteractionMap;
import com.valronor.elseviercp.pojo.Product;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.util.ArrayList;

public class DatabaseManager {

    /**
     * Cached handle for the main data file; it stays null until first opened, and openMainDb
     * replaces it whenever it is found closed.
     */
    private static SQLiteDatabase mainDb;
    private static SQLiteDatabase secondaryDb;
    private static FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

    /**
     * Only drops the cached references, so the next openMainDb or openSecondaryDb call opens new
     * handles instead of reusing the old ones.
     */
    public static void clearDatabases() {
        if(mainDb != null) {
            mainDb = null;
        }
        if(secondaryDb != null) {
            secondaryDb = null;
        }
    }

    /**
     * Returns the cached main handle, or opens it read-write when it is null or closed. Returns
     * null when the file is missing or SQLite cannot open it, and never creates the file. It is
     * synchronized so two threads cannot open the file at the same time.
     */
    private static synchronized SQLiteDatabase openMainDb(Context context) {
        if (mainDb == null || !mainDb.isOpen()) {
            try {
                File f = StorageUtils.getMainDbFile(context);
                if (f != null && f.exists()) {
                    mainDb = SQLiteDatabase.openDatabase(f.getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
                } else {
                    return null;
                }
            } catch (SQLiteException ex) {
                return null;
            }
        }
        return mainDb;
    }

    /**
     * Unlike openMainDb, this passes CREATE_IF_NECESSARY, so a missing secondary file is created
     * empty; it returns null only if opening throws SQLiteException.
     */
    private static synchronized SQLiteDatabase openSecondaryDb(Context context) {
        if (secondaryDb == null || !secondaryDb.isOpen()) {
            try {
                secondaryDb = SQLiteDatabase.openDatabase(StorageUtils.getSecondaryDbFile(context).getAbsolutePath(), null, SQLiteDatabase.OPEN_READWRITE|SQLiteDatabase.CREATE_IF_NECESSARY|SQLiteDatabase.NO_LOCALIZED_COLLATORS);
            } catch (SQLiteException ex) {
                return null;
            }
        }
        return secondaryDb;
    }

    /**
     * Regenerates the MonographSearch table from scratch inside one transaction, then makes sure
     * the three recent-search tables exist. It dispatches status 7 first and cancels the
     * notification on every exit path, including when the main database cannot be opened.
     */
    public static void rebuildMonographSearchIndex(Context context) {
        StatusDispatcher.dispatchStatus(context, 7);
        if (openMainDb(context) == null) {
            NotificationHelper.cancelNotification(context);
            return;
        }
        try {
            mainDb.enableWriteAheadLogging();
            mainDb.beginTransaction();

            mainDb.execSQL("DROP TABLE IF EXISTS MonographSearch");
            mainDb.execSQL("CREATE TABLE MonographSearch (GsTermId INTEGER, Name TEXT, CpNum INTEGER, MonographType TEXT, TableName TEXT);");
            // Each of the five subqueries yields the same five columns. Monograph rows carry CpNum
            // and MonographType with a null GsTermId, term rows carry the reverse, and TableName
            // records the source. UNION removes rows that are identical in every column, so a
            // generic stub listed twice for one CpNum yields one row, while a term found in both
            // GsTermIndi and GsTermCont keeps two rows because TableName differs. Branded rows
            // combine both names, so brand 'A' with generic 'b' becomes 'A (b)'.
            mainDb.execSQL("INSERT INTO MonographSearch " +
                    "SELECT * FROM ( SELECT Null as GsTermId," +
                    " mgns.GenericNameStub as Name," +
                    " mgns.CpNum as CpNum," +
                    " m.MonographType as MonographType," +
                    " 'Monograph' as TableName" +
                    " FROM MonographGenericNameStub mgns" +
                    " INNER JOIN Monograph m ON mgns.CpNum = m.CpNum)" +
                    " UNION" +
                    " SELECT * FROM (" +
                    " SELECT DISTINCT Null as GsTermId," +
                    " bns.BrandedNameStubName || ' (' || bns.GenericNameStub || ')' as Name," +
                    " m.CpNum as CpNum," +
                    " m.MonographType as MonographType," +
                    " 'Monograph' as TableName" +
                    " FROM BrandedNameStub bns" +
                    " INNER JOIN Monograph m ON bns.CpNum = m.CpNum)" +
                    " UNION" +
                    " SELECT * FROM (" +
                    " SELECT DISTINCT GsTermIndi.GsTermId as GsTermId," +
                    " GsTerm.Name as Name," +
                    " Null as CpNum," +
                    " Null as MonographType," +
                    " 'GsTermIndi' as TableName" +
                    " FROM GsTermIndi" +
                    " INNER JOIN GsTerm ON GsTerm.GsTermId=GsTermIndi.GsTermId)" +
                    " UNION" +
                    " SELECT * FROM (" +
                    " SELECT DISTINCT GsTermCont.GsTermId as GsTermId," +
                    " GsTerm.Name as Name," +
                    " Null as CpNum," +
                    " Null as MonographType," +
                    " 'GsTermCont' as TableName" +
                    " FROM GsTermCont" +
                    " INNER JOIN GsTerm ON GsTerm.GsTermId=GsTermCont.GsTermId)" +
                    " UNION" +
                    " SELECT * FROM (" +
                    " SELECT DISTINCT GsTermAdve.GsTermId as GsTermId," +
                    " GsTerm.Name as Name," +
                    " Null as CpNum," +
                    " Null as MonographType," +
                    " 'GsTermAdve' as TableName" +
                    " FROM GsTermAdve" +
                    " INNER JOIN GsTerm ON GsTerm.GsTermId=GsTermAdve.GsTermId);");
            mainDb.execSQL("CREATE INDEX IF NOT EXISTS idx_MonographSearch ON MonographSearch (CpNum, Name, MonographType)");
            // The transaction is marked successful before the recent-table calls, so the search
            // table is committed at endTransaction even if one of those calls fails; they run on
            // the secondary handle, outside this transaction.
            mainDb.setTransactionSuccessful();
            // table types: 0 = monograph, 1 = product, 2 = classification
            createRecentTable(context, 1, false);
            createRecentTable(context, 2, false);
            createRecentTable(context, 0, false);
        } catch (SQLException e) {
            // Errors are recorded in Crashlytics under the stored username and are not rethrown.
            crashlytics.setUserId(PreferenceStore.getString(context, "USERNAME_KEY"));
            crashlytics.recordException(e);

        } finally{
            // This also closes the cached shared handle, so the next openMainDb call reopens the
            // file.
            if(mainDb != null){
                mainDb.endTransaction();
                mainDb.close();
            }
            NotificationHelper.cancelNotification(context);
        }
    }

    /**
     * Maps the exact names MainDB.db and SecondaryDB.db to their shared handles; any other name,
     * or a file that cannot be opened, yields null.
     */
    public static SQLiteDatabase getDatabase(Context context, String dbName) {
        if ("MainDB.db".equals(dbName)) {
            return openMainDb(context);
        } else if ("SecondaryDB.db".equals(dbName)) {
            return openSecondaryDb(context);
        }
        return null;
    }

    /**
     * Refreshes four indexes on the main database unless the last run was within 30 days; a stored
     * time of -1 means it has never run. For example, a run 10 days ago skips everything, while a
     * run 31 days ago triggers a rebuild.
     */
    public static void rebuildIndexes(Context context) {
        boolean shouldRebuild = true;
        long updateTime = PreferenceHelper.getIndexingUpdatedTime(context);
        if (updateTime != -1 && System.currentTimeMillis() - updateTime <= DateUtils.DAY_IN_MILLIS * 30) {
            shouldRebuild = false;
        }

        if (shouldRebuild) {
            StatusDispatcher.dispatchStatus(context, 6);
            final String DDINTERACTIONS = "DDIInteractions";
            final String LDINTERACTIONS = "LDIInteractions";
            final String DUPLICATEPRODUCTINDEX = "DuplicateProductIndex";
            final String IDXADVEINDEX = "idx_AdveIncidence";
            Cursor cursor = null;
            // This and every later openMainDb call return the same cached handle, so closing
            // database in finally closes the handle used throughout.
            SQLiteDatabase database = getDatabase(context, "MainDB.db");
            if (database == null) {
                return;
            }
            try {
                openMainDb(context).enableWriteAheadLogging();
                AnalyticsTracker.trackEvent(context, "indexingTask", "indexingStart", "time", System.currentTimeMillis());
                // Existing index names are read once, so each of the four indexes below is either
                // reindexed in place or created if absent.
                cursor = openMainDb(context).rawQuery("SELECT name FROM sqlite_master WHERE type=? ORDER BY name", new String[]{"index"});
                ArrayList<String> indexNameList = new ArrayList<>();
                while (cursor.moveToNext()) {
                    indexNameList.add(cursor.getString(cursor.getColumnIndex("name")));
                }
                // If DDIInteractions is listed, this runs 'REINDEX DDIInteractions'; otherwise it
                // runs the create statement from DrugInteractionMap.
                String rebuildDDINteractionsIndex = indexNameList.contains(DDINTERACTIONS) ? reindexQuery(DDINTERACTIONS) : DrugInteractionMap.getCreateIndexQuery();
                openMainDb(context).execSQL(rebuildDDINteractionsIndex);
                String rebuildLDINteractionsIndex = indexNameList.contains(LDINTERACTIONS) ? reindexQuery(LDINTERACTIONS) : LifestyleInteractionMap.getCreateIndexQuery();
                openMainDb(context).execSQL(rebuildLDINteractionsIndex);
                String rebuildDuplicateProductIndex = indexNameList.contains(DUPLICATEPRODUCTINDEX) ? reindexQuery(DUPLICATEPRODUCTINDEX) : Product.getCreateIndexQuery();
                openMainDb(context).execSQL(rebuildDuplicateProductIndex);
                String rebuildIdxAdveIndex = indexNameList.contains(IDXADVEINDEX) ? reindexQuery(IDXADVEINDEX) : "CREATE INDEX IF NOT EXISTS idx_AdveIncidence ON AdveIncidence (CpNum, GsTermId, MonographType)";
                openMainDb(context).execSQL(rebuildIdxAdveIndex);
            } catch (SQLException e) {
                crashlytics.setUserId(PreferenceStore.getString(context, "USERNAME_KEY"));
                crashlytics.recordException(e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
                if (database != null) {
                    database.close();
                }
                AnalyticsTracker.trackEvent(context, "indexingTask", "indexingStopped", "time", System.currentTimeMillis());
                // This is recorded in finally, so even a run that threw counts as done, and the
                // next attempt waits another 30 days.
                PreferenceHelper.markIndexingUpdated(context);
            }
        }
    }

    private static String reindexQuery(String index) {
        return "REINDEX " + index;
    }

    // tableType: 0 = monograph, 1 = product, 2 = classification
    public static void createRecentTable(Context context, int tableType, boolean dropRecentTable){
        SQLiteDatabase database = openSecondaryDb(context);
        switch (tableType){
            case 1:
                if(dropRecentTable) {
                    database.execSQL(String.format("DROP TABLE IF EXISTS %s;", "RecentProductSearches"));
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS RecentProductSearches (ProductId INTEGER, CpNum INTEGER," +
                        " ProductName TEXT, GenericProductName TEXT, OffMarketDate TEXT, ManufacturerName TEXT, " +
                        "LegendStatus TEXT, DeaClassification TEXT, Trimester1 TEXT, Trimester2 TEXT, Trimester3 TEXT," +
                        " DesiStatus TEXT, NDC9 TEXT, ISMPName TEXT, GpcId TEXT);");
                break;
            case 2:
                if(dropRecentTable) {
                    database.execSQL(String.format("DROP TABLE IF EXISTS %s;", "RecentClassificationSearches"));
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS RecentClassificationSearches (TherapeuticConceptId INTEGER, ConceptName TEXT);");
                break;
            case 0:
                if(dropRecentTable) {
                    database.execSQL(String.format("DROP TABLE IF EXISTS %s;", "RecentMonographSearches"));
                }
                database.execSQL("CREATE TABLE IF NOT EXISTS RecentMonographSearches (TableName TEXT, Name TEXT, GsTermId INTEGER, CpNum INTEGER, MonographType TEXT);");
                break;
        }
    }


}
