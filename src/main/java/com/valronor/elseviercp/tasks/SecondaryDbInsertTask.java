/*
 * Inserts one row into a table of SecondaryDB.db and keeps the table as a bounded list of recent
 * entries. The steps run in order: delete any row equal on the given non-null values, drop the row
 * with the smallest rowid when 50 or more remain, then insert. Input comes as three arrays: the
 * table name at index 0 of the first, then parallel arrays of column names and values. Null values
 * are left out of both the match and the insert. The database is opened in onPreExecute, and
 * SQLite errors are swallowed.
 */
package com.valronor.elseviercp.tasks;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;

import com.valronor.elseviercp.database.DatabaseManager;

public class SecondaryDbInsertTask extends AsyncTask<String[], Void, Void> {

    Context context;
    SQLiteDatabase database;

    public SecondaryDbInsertTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(String[]... stringArrays) {
        // Expects execute(new String[]{table}, columns, values), with column and value sharing
        // each index.
        String tableName = stringArrays[0][0];
        String[] columns = stringArrays[1];
        String[] values = stringArrays[2];

        String queryWhere = buildWhereClause(columns, values);

        String[] columnsAndValues = buildColumnsAndValues(columns, values);
        String columnString = columnsAndValues[0];
        String valueString = columnsAndValues[1];

        String deleteQuery = "DELETE FROM " + tableName + " WHERE " + queryWhere + ";";
        String countQuery = "SELECT COUNT(*) FROM " + tableName + ";";
        // With 50 rows at rowids 1 to 50, this removes rowid 1 so the following insert brings the
        // count back to 50.
        String LRUMaintenanceQuery = "DELETE FROM " + tableName + " WHERE rowid = (SELECT MIN(rowid) FROM " + tableName + ");";
        String insertQuery = "INSERT INTO " + tableName + " (" + columnString + ") VALUES (" + valueString + ");";

        try {
            //First remove duplicate entry that may have to be replaced
            database.execSQL(deleteQuery);
            if (isCancelled()) {
                return null;
            }
            // The count is taken after the duplicate is deleted, so re-adding an existing entry
            // moves it to the newest rowid without evicting another row.
            long rowCount = database.compileStatement(countQuery).simpleQueryForLong();

            // At most one row is removed per insert, so a table already above 50 rows does not
            // shrink back to 50.
            if (rowCount >= 50) {
                //Remove oldest entry to make room for new insert
                database.execSQL(LRUMaintenanceQuery);
            }

            //Insert new element
            database.execSQL(insertQuery);
        } catch (SQLiteException sqle) {
            //Database errors are ignored.
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        database = DatabaseManager.getDatabase(context, "SecondaryDB.db");
    }

    private String[] buildColumnsAndValues(String[] columnList, String[] valueList) {
        StringBuilder columnBuilder = new StringBuilder();
        StringBuilder valueBuilder = new StringBuilder();
        // Driven by the values array, so the columns array must be at least as long.
        for (int i = 0; i < valueList.length; i++) {
            if (valueList[i] != null) {
                columnBuilder.append(columnList[i] + ",");
                // sqlEscapeString wraps the value in single quotes and doubles inner quotes, for
                // example O'Neil becomes 'O''Neil'.
                valueBuilder.append(DatabaseUtils.sqlEscapeString(valueList[i]) + ",");
            }
        }
        // Columns {Id, Name, Note} with values {"5", null, "x"} give "Id,Note" and "'5','x'"; with
        // every value null, both strings are empty.
        if (columnBuilder.length() > 0) {
            columnBuilder.deleteCharAt(columnBuilder.lastIndexOf(","));
        }
        if (valueBuilder.length() > 0) {
            valueBuilder.deleteCharAt(valueBuilder.lastIndexOf(","));
        }
        return new String[] {columnBuilder.toString(), valueBuilder.toString()};
    }

    private String buildWhereClause(String[] columnList, String[] valueList) {
        StringBuilder queryBuilder = new StringBuilder();

        for (int i = 0; i < valueList.length; i++) {
            if (valueList[i] != null) {
                // The same example gives "Id= '5' AND Note= 'x'" once the trailing separator is
                // cut.
                queryBuilder.append(columnList[i] +"= "+ DatabaseUtils.sqlEscapeString(valueList[i]) + " AND ");
            }
        }
        if (queryBuilder.length() > 0) {
            // Five characters is the length of the trailing " AND ".
            queryBuilder.delete((queryBuilder.length() - 5), queryBuilder.length());
        }

        return queryBuilder.toString();
    }
}
