/*
 * Holds one therapeutic equivalence row for a product: the equivalence code and its description,
 * read by column name from a cursor.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class ProductTherapeuticEquivalence implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final String columnProductID = "ProductID";
	public static final String columnEquivalenceCode = "EquivalenceCode";
	public static final String columnEquivalenceDescription = "EquivalenceDescription";
	
	public String ProductID;
	public String EquivalenceCode;
	public String EquivalenceDescription;

	/**
	 * Each column is required in the projection, because no index check is made before reading.
	 */
	public ProductTherapeuticEquivalence(Cursor cursor) {
		ProductID = cursor.getString(cursor.getColumnIndex(columnProductID));
		EquivalenceCode = cursor.getString(cursor.getColumnIndex(columnEquivalenceCode));
		EquivalenceDescription = cursor.getString(cursor.getColumnIndex(columnEquivalenceDescription));
	}
}
