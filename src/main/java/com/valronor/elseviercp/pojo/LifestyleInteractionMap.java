/*
 * Holds one row of the LifestyleInteractionMapV2 table and supplies the SQL that indexes it by
 * GpcId.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class LifestyleInteractionMap implements Serializable{

	private static final long serialVersionUID = 1L;
	public static final String TABLE_NAME = "LifestyleInteractionMapV2";
	public static final String INDEX_NAME = "LDIInteractions";

	public static final String columnLifestyleId = "LifestyleId";
	public static final String columnLifestyleName = "LifestyleName";
	public static final String columnIngredientId = "IngredientId";
	public static final String columnGpcId = "GpcId";

	/**
	 * Unlike the sibling classes, these fields use lower-case names, but they still match the
	 * column constants one to one.
	 */
	public String lifestyleId;
	public String lifestyleName;
	public String ingredientId;
	public String gpcId;

	public LifestyleInteractionMap(Cursor cursor){
		this.lifestyleId = cursor.getString(cursor.getColumnIndex(columnLifestyleId));
		this.lifestyleName = cursor.getString(cursor.getColumnIndex(columnLifestyleName));
		this.ingredientId = cursor.getString(cursor.getColumnIndex(columnIngredientId));
		this.gpcId = cursor.getString(cursor.getColumnIndex(columnGpcId));
	}

	/**
	 * Builds "CREATE INDEX IF NOT EXISTS LDIInteractions ON LifestyleInteractionMapV2 (GpcId);",
	 * which can be run repeatedly without error.
	 */
	public static String getCreateIndexQuery(){
		return "CREATE INDEX IF NOT EXISTS " + INDEX_NAME + " ON " + LifestyleInteractionMap.TABLE_NAME
				+" (" + columnGpcId + ");";
	}
}
