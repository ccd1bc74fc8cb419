package com.valronor.elseviercp.pojo.adr;

import android.database.Cursor;

import com.valronor.elseviercp.pojo.BaseObject;
import com.valronor.elseviercp.pojo.Monograph;

import java.io.Serializable;

/**
 * 
 * @Description An adverse reaction entry read from a DB query result.
 *
 */

/* The DB query for an adverse reaction can group together several entries; groupCount holds their number. */
public class AdverseReaction extends BaseObject implements Serializable{

	// Database fields.
	private static final String COLUMN_CP_NUM = "CpNum";
	private static final String COLUMN_NAME = "Name";
	private static final String COLUMN_MONOGRAPH_TYPE = "MonographType";
	/**
	 * When the list is ordered by severity, this column holds one of the SEVERITY_* labels (see
	 * isOrderBySeverity).
	 */
	private static final String COLUMN_SELECT_ORDER_BY_FIELD = "selectOrderByField";
	private static final String COLUMN_GS_TERM_ID = "GsTermId";
	private static final String COLUMN_TERM = "term";
	private static final String COLUMN_INCIDENCE_TAG = "IncidenceTag";
	private static final String COLUMN_SEVERITY = "Severity";
	private static final String COLUMN_ONSET = "Onset";
	private static final String COLUMN_GROUP_COUNT = "groupCount";	

	// String values for severity.
	public static final String SEVERITY_MILD = "Mild";
	public static final String SEVERITY_MODERATE = "Moderate";
	public static final String SEVERITY_SEVERE = "Severe";

	// Values in adverse monograph list.
	public final String mCpNum;
	public final String mName;
	public final String mMonographType;
	public final String mSelectOrderByField;

	// Value for ADR monographs.
	public final String mGsTermId;
	public final String mTerm;
	public final String mIncidenceTag;
	public final String mSeverity;
	public final String mOnset;

	// This number represents the number of grouped adverse reactions.
	public final int groupCount;


	/**
	 * Creates an AdverseReaction based on DB query results.
	 * @param c is a Cursor over the adverse reaction columns.
	 */
	public AdverseReaction(Cursor c) {
		mCpNum = getString(c, COLUMN_CP_NUM);
		mName = getName(c);
		mMonographType = getString(c, COLUMN_MONOGRAPH_TYPE);
		mSelectOrderByField = getSelectedOrderByField(c);
		mGsTermId = getString(c, COLUMN_GS_TERM_ID);
		mTerm = getTerm(c);
		mIncidenceTag = getString(c, COLUMN_INCIDENCE_TAG);
		mSeverity = getString(c, COLUMN_SEVERITY);
		mOnset = getString(c, COLUMN_ONSET);
		// This value is read directly rather than through getString, so the groupCount column must
		// be in the result set.
		groupCount = c.getInt(c.getColumnIndex(COLUMN_GROUP_COUNT));
	}

	/**
	 * This will take the column of monograph type which is store in the database as a number and return it as a string.
	 * @param c is a Cursor over the Monograph table with a MonographType column.
	 * @return the monograph type label for the stored number.
	 */
	public static String getMonographTypeLabel(Cursor c) {
		// MonographType must be numeric. It must also be a valid index into
		// Monograph.monographTypeToString. Otherwise this throws NumberFormatException or
		// ArrayIndexOutOfBoundsException.
		String monographType = getString(c, COLUMN_MONOGRAPH_TYPE);
		int n = Integer.valueOf(monographType);
		return Monograph.monographTypeToString[n];
	}

	/**
	 * Returns the monograph name.
	 * @param c is a Cursor over the Monograph table with a Name column.
	 * @return the value of the Name column.
	 */
	public static String getName(Cursor c) {
		return getString(c, COLUMN_NAME);
	}

	/**
	 * Returns the field that should be used to order the monographs.
	 * @param c is a Cursor over the AdverseReaction table with a selectOrderByField column. 
	 * @return the value of the selectOrderByField column.
	 */
	public static String getSelectedOrderByField(Cursor c) {
		return getString(c, COLUMN_SELECT_ORDER_BY_FIELD);
	}

	/**
	 * Returns a string based on the severity.
	 * @param severityCode is value representing the severity level of the reaction: 1 = Mild, 2 = Moderate, and 3 = Severe.
	 * @return the string version of the severity value.
	 */
	public static String getSeverityString(String severityCode) {
		String severity;

		// A null or non-numeric severityCode throws NumberFormatException. Numbers other than 1 to
		// 3 reach the default case.
		switch(Integer.parseInt(severityCode)) {
		case 1:
			severity = SEVERITY_MILD;
			break;
		case 2:
			severity = SEVERITY_MODERATE;
			break;
		case 3:
			severity = SEVERITY_SEVERE;
			break;
		default:
			// Unknown severity codes give an empty label rather than an error.
			severity = "";
		}

		return severity;
	}

	/**
	 * Returns the term column.
	 * @param c is a Cursor over a ADR table
	 * @return the value of the term column.
	 */
	public static String getTerm(Cursor c) {
		return getString(c, COLUMN_TERM);
	}

	/**
	 * Used to determining if the entry is part of adult monographs.
	 * @param c is a Cursor over a ADR table
	 * @return true for adult monographs; else, false.
	 */
	public static boolean isAdultMonographType(Cursor c) {
		String s = getString(c, COLUMN_MONOGRAPH_TYPE);
		// The Integer is unboxed, so this compares numbers. A type of 0 means adult. A null or
		// non-numeric value throws NumberFormatException.
		return (Integer.valueOf(s) == 0);
	}

	/**
	 * ADRs can be ordered by Severity or by another field.
	 * @param c is a Cursor over a ADR table
	 * @return true if current order is based on severity.
	 */
	public static boolean isOrderBySeverity(Cursor c) {
		String orderBy = getSelectedOrderByField(c);
		//In the case where Severity is the order, then the orderby field is one of
		//the following.
		return (AdverseReaction.SEVERITY_SEVERE.equals(orderBy)
				|| AdverseReaction.SEVERITY_MODERATE.equals(orderBy)
				|| AdverseReaction.SEVERITY_MILD.equals(orderBy));
	}

	/**
	 * The output leaves out groupCount.
	 */
	@Override
	public String toString() {
		// Uses the platform's line separator, so the output differs between systems.
		final String LINE_SEP = System.getProperty("line.separator");
		StringBuilder sb = new StringBuilder();

		sb.append(AdverseReaction.class.getName() + " Object {" + LINE_SEP);
		sb.append(" CpNum: " + mCpNum + LINE_SEP);
		sb.append(" Name: " + mName + LINE_SEP);
		sb.append(" MonographType: " + mMonographType + LINE_SEP);
		sb.append(" SelectedOrderByField: " + mSelectOrderByField + LINE_SEP);
		sb.append(" GsTermId: " + mGsTermId + LINE_SEP);
		sb.append(" Term: " + mTerm + LINE_SEP);
		sb.append(" IncidenceTag: " + mIncidenceTag + LINE_SEP);
		sb.append(" Severity: " + mSeverity + LINE_SEP);
		sb.append(" Onset: " + mOnset + LINE_SEP);
		sb.append("}");

		return sb.toString();
	}
}
