/*
 * Maps one lifestyle interaction cursor row into the shared interaction fields, plus the lifestyle
 * and concept identifiers and names. Unlike the drug variant, its summary is the professional
 * notes text. Its clinical query matches on both the lifestyle id and the concept id.
 */
package com.valronor.elseviercp.model;

import android.database.Cursor;

import java.util.ArrayList;

public class LifestyleInteraction extends InteractionBase {

    public String lifestyleId;
    public String lifestyleName;
    public String conceptId;
    public String conceptName;
    public String cpConceptId;


    public LifestyleInteraction(Cursor cursor) {
        cursor.getString(cursor.getColumnIndex("DocumentationRanking"));
        this.documentationText = cursor.getString(cursor.getColumnIndex("DocumentationText"));
        this.professionalNotes = cursor.getString(cursor.getColumnIndex("ProfessionalNotes"));
        this.consumerNotes = cursor.getString(cursor.getColumnIndex("ConsumerNotes"));
        this.severityRanking = cursor.getString(cursor.getColumnIndex("SeverityRanking"));
        this.severityText = cursor.getString(cursor.getColumnIndex("SeverityText"));
        this.lifestyleId = cursor.getString(cursor.getColumnIndex("LifestyleId"));
        this.lifestyleName = cursor.getString(cursor.getColumnIndex("LifestyleName"));
        cursor.getString(cursor.getColumnIndex("IngredientId"));
        this.conceptId = cursor.getString(cursor.getColumnIndex("ConceptId"));
        this.conceptName = cursor.getString(cursor.getColumnIndex("ConceptName"));
        this.cpConceptId =cursor.getString(cursor.getColumnIndex("CpConceptId"));
        cursor.getString(cursor.getColumnIndex("CpConceptName"));
        this.entries = new ArrayList<>();

    }

    @Override
    public String getSummary() {
        // Returns the notes unchanged, or null if that column was null.
        return professionalNotes;
    }

    @Override
    public String getDisplayName() {
        // For example, conceptName "C" and lifestyleName "L" give "C + L".
        return conceptName + " + " + lifestyleName;
    }

    @Override
    public String getClinicalQuery() {
        // Both ids are appended as is, and a row is selected only when both of them match.
        return "SELECT * FROM LifestyleInteractionClinicalManagement where LifestyleId = " + lifestyleId + " and ConceptId=" + conceptId + " ;";
    }
}
