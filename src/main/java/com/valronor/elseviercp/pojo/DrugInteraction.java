/*
 * Holds one drug interaction row entirely as text. The constructor copies each column named by the
 * constants into the field of the same name, so adding a column means adding a constant, a field
 * and a line here.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class DrugInteraction implements Serializable {

	private static final long serialVersionUID = 1L;
	public static final String columnDrugInteractionId = "DrugInteractionId";
	public static final String columnSeverityRanking = "SeverityRanking";
	public static final String columnSeverityText = "SeverityText";
	public static final String columnDocumentationRanking = "DocumentationRanking";
	public static final String columnDocumentationText = "DocumentationText";
	public static final String columnForwardObservationText = "ForwardObservationText";
	public static final String columnInverseObservationText = "InverseObservationText";
	public static final String columnProfessionalNotes = "ProfessionalNotes";
	public static final String columnConsumerNotes = "ConsumerNotes";

	public String DrugInteractionId;
	public String SeverityRanking;
	public String SeverityText;
	public String DocumentationRanking;
	public String DocumentationText;
	public String ForwardObservationText;
	public String InverseObservationText;
	public String ProfessionalNotes;
	public String ConsumerNotes;

	/**
	 * Expects a cursor positioned on a row that contains all nine columns, with no check for a
	 * missing one. SeverityRanking and DocumentationRanking are kept as strings, so comparing them
	 * in Java is lexical: "10" sorts before "2".
	 */
	public DrugInteraction(Cursor cursor) {
		DrugInteractionId = cursor.getString(cursor.getColumnIndex(columnDrugInteractionId));
		SeverityRanking = cursor.getString(cursor.getColumnIndex(columnSeverityRanking));
		SeverityText = cursor.getString(cursor.getColumnIndex(columnSeverityText));
		DocumentationRanking = cursor.getString(cursor.getColumnIndex(columnDocumentationRanking));
		DocumentationText = cursor.getString(cursor.getColumnIndex(columnDocumentationText));
		ForwardObservationText = cursor.getString(cursor.getColumnIndex(columnForwardObservationText));
		InverseObservationText = cursor.getString(cursor.getColumnIndex(columnInverseObservationText));
		ProfessionalNotes = cursor.getString(cursor.getColumnIndex(columnProfessionalNotes));
		ConsumerNotes = cursor.getString(cursor.getColumnIndex(columnConsumerNotes));
	}
}
