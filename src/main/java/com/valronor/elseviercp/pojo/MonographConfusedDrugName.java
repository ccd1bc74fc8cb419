/*
 * Holds one confused drug name row as text, copied from the cursor's current row.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

public class MonographConfusedDrugName {
	public static final String columnCpNum = "CpNum";
	public static final String columnConfusedDrugName = "ConfusedDrugName";
	public static final String columnConfused_CpNum = "Confused_CpNum";
	/**
	 * These column-name defaults are always replaced in the constructor, the only one, so no built
	 * instance keeps them.
	 */
	public String CpNum = columnCpNum;
	public String ConfusedDrugName = columnConfusedDrugName;
	public String Confused_CpNum = columnConfused_CpNum;
	
	public MonographConfusedDrugName(Cursor cursor){
		CpNum = cursor.getString(cursor.getColumnIndex(columnCpNum));
		ConfusedDrugName = cursor.getString(cursor.getColumnIndex(columnConfusedDrugName));
		Confused_CpNum = cursor.getString(cursor.getColumnIndex(columnConfused_CpNum));
	}
}
