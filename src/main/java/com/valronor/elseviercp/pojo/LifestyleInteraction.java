/*
 * Holds one lifestyle interaction row as text. The constructor copies each column named by the
 * constants into the field of the same name.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class LifestyleInteraction implements Serializable{

	private static final long serialVersionUID = 1L;
	public static final String columnLifestyleId = "LifestyleId";
	public static final String columnSeverityRanking = "SeverityRanking";
	public static final String columnSeverityText = "SeverityText";
	public static final String columnDocumentationRanking = "DocumentationRanking";
	public static final String columnDocumentationText = "DocumentationText";
	public static final String columnConceptId = "ConceptId";
	public static final String columnProfessionalNotes = "ProfessionalNotes";
	public static final String columnConsumerNotes = "ConsumerNotes";

	public String LifestyleId;
	public String SeverityRanking;
	public String SeverityText;
	public String DocumentationRanking;
	public String DocumentationText;
	public String ConceptId;
	public String ProfessionalNotes;
	public String ConsumerNotes;

	/**
	 * The cursor must already sit on a row that contains all eight columns, with no check for a
	 * missing one. The ranking values are kept as strings, so comparing them in Java is lexical
	 * rather than numeric.
	 */
	public LifestyleInteraction(Cursor cursor){
		LifestyleId = cursor.getString(cursor.getColumnIndex(columnLifestyleId));
		SeverityRanking = cursor.getString(cursor.getColumnIndex(columnSeverityRanking));
		SeverityText = cursor.getString(cursor.getColumnIndex(columnSeverityText));
		DocumentationRanking = cursor.getString(cursor.getColumnIndex(columnDocumentationRanking));
		DocumentationText = cursor.getString(cursor.getColumnIndex(columnDocumentationText));
		ConceptId = cursor.getString(cursor.getColumnIndex(columnConceptId));
		ProfessionalNotes = cursor.getString(cursor.getColumnIndex(columnProfessionalNotes));
		ConsumerNotes = cursor.getString(cursor.getColumnIndex(columnConsumerNotes));
	}
}
