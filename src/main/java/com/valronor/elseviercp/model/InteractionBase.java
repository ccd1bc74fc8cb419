/*
 * Common serializable shape for interaction rows: severity, documentation and note texts, a list
 * of entries, and three strings each subclass derives for listing and querying.
 */
package com.valronor.elseviercp.model;

import java.io.Serializable;
import java.util.ArrayList;

public abstract class InteractionBase implements Serializable {
    public String documentationText;
    public String professionalNotes;
    public String consumerNotes;
    public String severityRanking;
    public String severityText;
    public ArrayList<String> entries;
    public abstract String getSummary();

    public abstract String getDisplayName();

    public abstract String getClinicalQuery();
}
