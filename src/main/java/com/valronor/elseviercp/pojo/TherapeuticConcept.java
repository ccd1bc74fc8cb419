/*
 * Holds one therapeutic concept row, its id and display name, read from a cursor.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

public class TherapeuticConcept{

	public static final String columnTherapeuticConceptId = "TherapeuticConceptId";
	public static final String columnConceptName = "ConceptName";
	
	public String TherapeuticConceptId;
	public String ConceptName;

	/**
	 * Both columns must be selected, because their indexes are used without a check.
	 */
	public TherapeuticConcept(Cursor cursor) {
		TherapeuticConceptId = cursor.getString(cursor.getColumnIndex(columnTherapeuticConceptId));
		ConceptName = cursor.getString(cursor.getColumnIndex(columnConceptName));
	}

}
