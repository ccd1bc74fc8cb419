/*
 * Maps one drug-drug interaction cursor row into the shared interaction fields, plus the two drug
 * names, the interaction id and the linking observation text. The summary and display name are
 * assembled from those strings, and the id feeds the clinical-management query. The entries list
 * starts empty for other code to fill.
 */
package com.valronor.elseviercp.model;

import android.database.Cursor;

import java.util.ArrayList;

public class DrugInteraction extends InteractionBase {

    public String drugInteractionId;
    public String drug1;
    public String drug2;
    public String forwardObservationText;

    public DrugInteraction(Cursor cursor) {
        cursor.getString(cursor.getColumnIndex("DocumentationRanking"));
        this.documentationText = cursor.getString(cursor.getColumnIndex("DocumentationText"));
        this.professionalNotes = cursor.getString(cursor.getColumnIndex("ProfessionalNotes"));
        this.consumerNotes = cursor.getString(cursor.getColumnIndex("ConsumerNotes"));
        this.severityRanking = cursor.getString(cursor.getColumnIndex("SeverityRanking"));
        this.severityText = cursor.getString(cursor.getColumnIndex("SeverityText"));
        this.drugInteractionId = cursor.getString(cursor.getColumnIndex("DrugInteractionId"));
        this.drug1 = cursor.getString(cursor.getColumnIndex("drug1"));
        this.drug2 = cursor.getString(cursor.getColumnIndex("drug2"));
        this.forwardObservationText = cursor.getString(cursor.getColumnIndex("ForwardObservationText"));
        this.entries = new ArrayList<>();
    }

    @Override
    public String getSummary() {
        // For example, drug1 "A", text "may increase" and drug2 "B" give "A may increase B"; a
        // null column prints as "null".
        return drug1 + " " + forwardObservationText + " " + drug2;
    }

    @Override
    public String getDisplayName() {
        return drug1 + " + " + drug2;
    }

    @Override
    public String getClinicalQuery() {
        // Selects the clinical-management rows for this interaction by its id, which is appended
        // as is.
        return "SELECT * FROM DrugInteractionClinicalManagement where DrugInteractionId = " + drugInteractionId + ";";
    }
}
