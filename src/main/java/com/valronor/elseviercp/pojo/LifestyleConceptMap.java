/*
 * Holds one lifestyle concept row as text, copied from the cursor's current row, and declares
 * itself Parcelable.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class LifestyleConceptMap implements Parcelable{

	private static final long serialVersionUID = 1L;
	public static final String columnConceptId = "ConceptId";
	public static final String columnConceptName = "ConceptName";
	public static final String columnCpConceptId = "CpConceptId";
	public static final String columnCpConceptName = "CpConceptName";
	public String ConceptId;
	public String ConceptName;
	public String CpConceptId;
	public String CpConceptName;

	/**
	 * The cursor must be positioned on a row that has all four columns.
	 */
	public LifestyleConceptMap(Cursor cursor){
		ConceptId = cursor.getString(cursor.getColumnIndex(columnConceptId));
		ConceptName = cursor.getString(cursor.getColumnIndex(columnConceptName));
		CpConceptId = cursor.getString(cursor.getColumnIndex(columnCpConceptId));
		CpConceptName = cursor.getString(cursor.getColumnIndex(columnCpConceptName));
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

	}
}
