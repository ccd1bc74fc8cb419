/*
 * Holds one drug item attribute row as text, copied column by column from the cursor's current
 * row.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class DrugItemAttribute implements Serializable{

	private static final long serialVersionUID = 1L;
	public static final String columnDrugItemId = "DrugItemId";
	public static final String columnIngredientId = "IngredientId";
	public static final String columnType = "Type";
	public static final String columnIngredientOrder = "IngredientOrder";
	public static final String columnValue = "Value";
	
	public String DrugItemId;
	public String IngredientId;
	public String Type;
	/**
	 * Kept as text, so sorting attributes by this value in Java puts "10" before "2".
	 */
	public String IngredientOrder;
	public String Value;

	public DrugItemAttribute(Cursor cursor) {
		DrugItemId = cursor.getString(cursor.getColumnIndex(columnDrugItemId));
		IngredientId = cursor.getString(cursor.getColumnIndex(columnIngredientId));
		Type = cursor.getString(cursor.getColumnIndex(columnType));
		IngredientOrder = cursor.getString(cursor.getColumnIndex(columnIngredientOrder));
		Value = cursor.getString(cursor.getColumnIndex(columnValue));
	}
}
