/*
 * Copies one product search row into final fields and, when groupCount is 1, fills the photo list
 * from a second query on the main database. The constructor reads the cursor first. loadPhotos
 * then builds its SQL from this object through SqlQueries, so all field assignments must come
 * before that call.
 */
package com.valronor.elseviercp.model;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.valronor.elseviercp.database.DatabaseManager;
import com.valronor.elseviercp.pojo.Photo;
import com.valronor.elseviercp.util.SqlQueries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Built from one product cursor row. When groupCount is 1, its photos are loaded on the calling
 * thread.
 */
public class ProductInfo {
    public final String productNameLong;
    public final String productName;
    public final String description;
    public final String imprint;
    public final String productId;
    public final String packageId;
    public final String packageVersion;
    public final String ndc9;
    public final boolean offMarket;
    public final String manufacturerName;
    public final int groupCount;
    /**
     * A synchronized list that is also locked during loading; it starts empty and is filled here
     * only when groupCount is 1.
     */
    public final List<Photo> photos = Collections.synchronizedList(new ArrayList<Photo>());

    public ProductInfo(final Context context, final Cursor cursor) {
        productNameLong = cursor.getString(cursor.getColumnIndex("ProductNameLong"));
        productName = cursor.getString(cursor.getColumnIndex("ProductName"));
        description = cursor.getString(cursor.getColumnIndex("Description"));
        imprint = cursor.getString(cursor.getColumnIndex("Imprint"));
        productId = cursor.getString(cursor.getColumnIndex("productId"));
        packageId = cursor.getString(cursor.getColumnIndex("PackageId"));
        packageVersion = cursor.getString(cursor.getColumnIndex("PackageVersion"));
        cursor.getString(cursor.getColumnIndex("DrugItemId"));
        cursor.getString(cursor.getColumnIndex("DrugItemVersion"));
        ndc9 = cursor.getString(cursor.getColumnIndex("NDC9"));
        // Only exactly 1 counts as off market; 0 or 2 both give false.
        offMarket = cursor.getInt(cursor.getColumnIndex("isOffMarket")) == 1;
        manufacturerName = cursor.getString(cursor.getColumnIndex("ManufacturerName"));
        groupCount = cursor.getInt(cursor.getColumnIndex("groupCount"));
        // Photos are loaded before the constructor returns, so the adapters that bind this row
        // see them.
        if (groupCount == 1) {
            loadPhotos(context);
        }
    }

    private void loadPhotos(final Context context) {
        final SQLiteDatabase db = DatabaseManager.getDatabase(context, "MainDB.db");
        final String sql = SqlQueries.packagePhotoQuery(this);
        final Cursor cursor = db.rawQuery(sql, null);
        // An empty result leaves photos empty. moveToFirst is needed because a new cursor sits
        // before its first row.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            // Holding the list's lock for the whole loop makes the batch of additions appear at
            // once to code that also synchronizes on photos.
            synchronized (photos) {
                do {
                    final Photo photo = new Photo(cursor);
                    photos.add(photo);
                } while (cursor.moveToNext());
            }
        }
        // Closed whether or not any rows were found.
        cursor.close();
    }
}
