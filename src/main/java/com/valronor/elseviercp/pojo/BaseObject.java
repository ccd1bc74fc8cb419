/*
 * Reads a named column of the cursor's current row as text, returning null when the cursor is
 * null, the name is empty or the column does not exist.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;
import android.text.TextUtils;

public class BaseObject {

    public static String getString(Cursor cursor, String columnName) {
        if (cursor != null && !TextUtils.isEmpty(columnName)) {
            int columnIndex = cursor.getColumnIndex(columnName);
            if (columnIndex == -1) {
                // column not exists
                return null;
            }
            return cursor.getString(columnIndex);
        }

        return null;
    }
}
