/*
 * Holds one classification row as text: the constructor copies every named column from the
 * cursor's current row into the field of the same name. The column constants double as the names
 * the cursor is queried by.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class Classification implements Serializable{

	private static final long serialVersionUID = 1L;
	public static final String columnCpNum = "CpNum";
	public static final String columnProductId = "ProductId";
	public static final String columnConceptName = "ConceptName";
	public static final String columnParent1 = "Parent1";
	public static final String columnParent2 = "Parent2";
	public static final String columnParent3 = "Parent3";
	public static final String columnParent4 = "Parent4";
	public static final String columnParent5 = "Parent5";
	public static final String columnParent6 = "Parent6";
	
	public String CpNum;
	public String ProductId;
	public String ConceptName;
	public String Parent1;
	public String Parent2;
	public String Parent3;
	public String Parent4;
	public String Parent5;
	public String Parent6;
	
	/**
	 * The cursor must already sit on a row and must contain every listed column. Unlike
	 * BaseObject.getString, nothing here checks for a getColumnIndex result of -1. Values are read
	 * with getString, so any numeric column arrives as its text form.
	 */
	public Classification(Cursor cursor){
		CpNum = cursor.getString(cursor.getColumnIndex(columnCpNum));
		ProductId = cursor.getString(cursor.getColumnIndex(columnProductId));
		ConceptName = cursor.getString(cursor.getColumnIndex(columnConceptName));
		Parent1 = cursor.getString(cursor.getColumnIndex(columnParent1));
		Parent2 = cursor.getString(cursor.getColumnIndex(columnParent2));
		Parent3 = cursor.getString(cursor.getColumnIndex(columnParent3));
		Parent4 = cursor.getString(cursor.getColumnIndex(columnParent4));
		Parent5 = cursor.getString(cursor.getColumnIndex(columnParent5));
		Parent6 = cursor.getString(cursor.getColumnIndex(columnParent6));
	}
}
