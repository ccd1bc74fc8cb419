/*
 * Describes one monograph menu item read from a cursor, along with the SQL that joins the menu
 * map, menu type, monograph and menu item tables to produce such rows. The suffix restricts
 * results to ten fixed item ids. menuOrder maps the same ten ids, as strings, to ranks 0 to 9.
 */
package com.valronor.elseviercp.model;

import android.database.Cursor;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class MonoMenuEntry implements Serializable {

    public String monographType;
    public String menuItemId;
    public String menuItemDescription;

    public static String monoMenuQuery =
            "SELECT " +
                    "mmi.Description as MonoMenuItemDescription, " +
                    "mmi.Id as MonoMenuItemId, " +
                    "m.MonographType " +
                    "FROM MonoMenuMap mmm " +
                    "INNER JOIN MonoMenuType mmt ON mmm.MenuTypeId = mmt.Id " +
                    "INNER JOIN Monograph m ON mmt.MonoType = m.Type " +
                    "INNER JOIN MonoMenuItem mmi ON mmi.Id = mmm.MenuItemId";

    /**
     * Begins with AND, so a WHERE condition has to be appended to the base query before it; rows
     * then follow mmm.SortOrder.
     */
    public static String monoMenuSuffix = " AND mmi.Id IN (24, 4, 8, 6, 9, 16, 3, 2, 7, 5) ORDER BY mmm.SortOrder;";
    /**
     * Keys are strings to match menuItemId, which is read with getString; for example, "8" ranks
     * 2.
     */
    public static final Map<String, Integer> menuOrder = new HashMap<String, Integer>();
    static {
        menuOrder.put("24", 0);
        menuOrder.put("4", 1);
        menuOrder.put("8", 2);
        menuOrder.put("6", 3);
        menuOrder.put("9", 4);
        menuOrder.put("5", 5);
        menuOrder.put("16", 6);
        menuOrder.put("3", 7);
        menuOrder.put("2", 8);
        menuOrder.put("7", 9);
    }

    public MonoMenuEntry() {

    }

    /**
     * Reads the three aliased columns that monoMenuQuery selects, from the cursor's current row.
     */
    public MonoMenuEntry(Cursor cursor) {
        this.monographType = cursor.getString(cursor.getColumnIndex("MonographType"));
        this.menuItemId = cursor.getString(cursor.getColumnIndex("MonoMenuItemId"));
        this.menuItemDescription = cursor.getString(cursor.getColumnIndex("MonoMenuItemDescription"));

    }
}
