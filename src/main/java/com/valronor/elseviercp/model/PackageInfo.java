/*
 * Holds one package row read from a cursor: the package id and version description, off-market
 * date, NDC10 and drug item id, plus attribute and photo lists. Both lists start empty in the
 * constructor and are left for other code to fill, so neither is null after construction.
 */
package com.valronor.elseviercp.model;

import android.database.Cursor;

import com.valronor.elseviercp.pojo.DrugItemAttribute;
import com.valronor.elseviercp.pojo.Photo;

import java.io.Serializable;
import java.util.ArrayList;

public class PackageInfo implements Serializable {
    public String packageId;
    public String packageVersionDescription;
    public String offMarketDate;
    public String ndc10;
    public String drugItemId;
    public ArrayList<DrugItemAttribute> drugItemAttributes;
    public ArrayList<Photo> photos;

    /**
     * The cursor must already sit on a row and contain each named column; the constructor reads
     * the row without moving the cursor.
     */
    public PackageInfo(Cursor cursor) {
        this.packageId = cursor.getString(cursor.getColumnIndex("PackageId"));
        cursor.getString(cursor.getColumnIndex("Version"));
        cursor.getString(cursor.getColumnIndex("ProductId"));
        this.packageVersionDescription = cursor.getString(cursor.getColumnIndex("PackageVersionDescription"));
        cursor.getString(cursor.getColumnIndex("NDC11"));
        cursor.getString(cursor.getColumnIndex("UPC"));
        cursor.getString(cursor.getColumnIndex("NotSplittable"));
        cursor.getString(cursor.getColumnIndex("Dilution"));
        this.offMarketDate = cursor.getString(cursor.getColumnIndex("OffMarketDate"));
        this.ndc10 = cursor.getString(cursor.getColumnIndex("NDC10"));
        cursor.getString(cursor.getColumnIndex("PackageVersion"));
        this.drugItemId = cursor.getString(cursor.getColumnIndex("DrugItemId"));
        cursor.getString(cursor.getColumnIndex("DrugItemVersion"));
        cursor.getString(cursor.getColumnIndex("DrugItemVersionDescription"));

        this.drugItemAttributes = new ArrayList<>();
        this.photos = new ArrayList<>();
    }
}
