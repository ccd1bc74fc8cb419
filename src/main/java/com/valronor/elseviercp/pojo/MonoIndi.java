/*
 * Holds one indication section row as text, with its own id, a parent id, a heading and notes,
 * copied from the cursor's current row.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class MonoIndi implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public static final String columnIndicationSectionId = "IndicationSectionId";
	public static final String columnParentIndicationSectionId = "ParentIndicationSectionId";
	public static final String columnHeading = "Heading";
	public static final String columnNotes = "Notes";
	
	public String IndicationSectionId;
	public String ParentIndicationSectionId;
	public String Heading;
	public String Notes;
	
	/**
	 * The cursor must be positioned on a row containing all four columns.
	 */
	public MonoIndi(Cursor cursor) {
		IndicationSectionId = cursor.getString(cursor.getColumnIndex(columnIndicationSectionId));
		ParentIndicationSectionId = cursor.getString(cursor.getColumnIndex(columnParentIndicationSectionId));
		Heading = cursor.getString(cursor.getColumnIndex(columnHeading));
		Notes = cursor.getString(cursor.getColumnIndex(columnNotes));
	}
    
}
