/*
 * Holds one row of the DrugInteractionMapV2 table and supplies the SQL to index that table on its
 * two GpcId columns.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class DrugInteractionMap implements Serializable{

	private static final long serialVersionUID = 1L;

	public static final String TABLE_NAME = "DrugInteractionMapV2";
	public static final String INDEX_NAME = "DDIInteractions";

	/**
	 * Note that the fields InteractionTerm1 and InteractionTerm2 are filled from the
	 * DrugInteractClassId1 and DrugInteractClassId2 columns.
	 */
	public static final String columnDrugInteractionId = "DrugInteractionId";
	public static final String columnInteractionClassId1 = "DrugInteractClassId1";
	public static final String columnInteractionClassId2 = "DrugInteractClassId2";
	public static final String gpcId1 = "GpcId1";
	public static final String gpcId2 = "GpcId2";

	public String DrugInteractionId;
	public String InteractionTerm1;
	public String InteractionTerm2;
	public String GpcId1;
	public String GpcId2;

	public DrugInteractionMap(Cursor cursor){
		DrugInteractionId = cursor.getString(cursor.getColumnIndex(columnDrugInteractionId));
		InteractionTerm1 = cursor.getString(cursor.getColumnIndex(columnInteractionClassId1));
		InteractionTerm2 = cursor.getString(cursor.getColumnIndex(columnInteractionClassId2));
		GpcId1 = cursor.getString(cursor.getColumnIndex(gpcId1));
		GpcId2 = cursor.getString(cursor.getColumnIndex(gpcId2));
	}
	/**
	 * Builds "CREATE INDEX IF NOT EXISTS DDIInteractions ON DrugInteractionMapV2 (GpcId1,
	 * GpcId2);". IF NOT EXISTS makes running it again harmless, and by the usual SQLite
	 * leftmost-column rule the index serves filters on GpcId1 alone or on both columns.
	 */
	public static String getCreateIndexQuery(){
		return "CREATE INDEX IF NOT EXISTS " + INDEX_NAME + " ON " + TABLE_NAME
				+" (" + gpcId1 + ", " + gpcId2 + ");";
	}
}
