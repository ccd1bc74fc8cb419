/*
 * Holds one product storage row: the product id, the storage id and its storage concept text, read
 * from a cursor.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class ProductStorage implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final String columnProductID = "ProductID";
	public static final String columnStorageID = "StorageID";
	public static final String columnStorageConcept = "StorageConcept";
	
	public String ProductID;
	public String StorageID;
	public String StorageConcept;

	/**
	 * All three columns must be in the query, because their indexes are used without a check.
	 */
	public ProductStorage(Cursor cursor) {
		ProductID = cursor.getString(cursor.getColumnIndex(columnProductID));
		StorageID = cursor.getString(cursor.getColumnIndex(columnStorageID));
		StorageConcept = cursor.getString(cursor.getColumnIndex(columnStorageConcept));
	}
	
}
