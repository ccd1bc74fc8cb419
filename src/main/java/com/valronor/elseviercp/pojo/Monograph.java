/*
 * Holds one monograph row as text, copied column by column from the cursor's current row, and
 * tells whether the monograph is of the adult type. The type codes are stored as the strings "0"
 * and "1", not as numbers.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;
import android.text.TextUtils;

import java.io.Serializable;

public class Monograph implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String columnCpNum = "CpNum";
	public static final String columnName = "Name";
	public static final String columnDescription = "Description";
	public static final String columnDoseLimits = "DoseLimits";
	public static final String columnHepatic = "Hepatic";
	public static final String columnRenal = "Renal";
	public static final String columnType = "Type";
	public static final String columnMonographType = "MonographType";
	public static final String columnPharmacokinetic = "Pharmacokinetic";
	public static final String columnPregnancy = "Pregnancy";
	public static final String columnLactation = "Lactation";
	public static final String columnMechanismOfAction = "MechanismOfAction";
	public static final String columnDescriptionNonHtml = "DescriptionNonHtml";

	public static final String monographTypeAdult = "0";
	public static final String monographTypePediatric = "1";
	/**
	 * Labels for the type codes, in code order: position 0 is "Adult" and position 1 is
	 * "Pediatric".
	 */
	public static final String[] monographTypeToString = new String[] {"Adult", "Pediatric"};

	public String CpNum;
	public String Name;
	public String Description;
	public String DoseLimits;
	public String Hepatic;
	public String Renal;
	public String Type;
	public String MonographType;
	public String Pharmacokinetic;
	public String Pregnancy;
	public String Lactation;
	public String MechanismOfAction;
	public String DescriptionNonHtml;

	/**
	 * The cursor must be on a row containing all thirteen columns; the order of the assignments
	 * does not matter, since each one reads its own column.
	 */
	public Monograph(Cursor cursor) {
		CpNum = cursor.getString(cursor.getColumnIndex(columnCpNum));
		Name = cursor.getString(cursor.getColumnIndex(columnName));
		Description = cursor.getString(cursor.getColumnIndex(columnDescription));
		DoseLimits = cursor.getString(cursor.getColumnIndex(columnDoseLimits));
		Hepatic = cursor.getString(cursor.getColumnIndex(columnHepatic));
		Renal = cursor.getString(cursor.getColumnIndex(columnRenal));
		MonographType = cursor.getString(cursor.getColumnIndex(columnMonographType));
		Type = cursor.getString(cursor.getColumnIndex(columnType));
		Pregnancy = cursor.getString(cursor.getColumnIndex(columnPregnancy));
		Lactation = cursor.getString(cursor.getColumnIndex(columnLactation));
		MechanismOfAction = cursor.getString(cursor.getColumnIndex(columnMechanismOfAction));
		Pharmacokinetic = cursor.getString(cursor.getColumnIndex(columnPharmacokinetic));
		DescriptionNonHtml = cursor.getString(cursor.getColumnIndex(columnDescriptionNonHtml));
	}

	/**
	 * A missing or empty MonographType counts as adult; otherwise only "0" does. For example, null
	 * gives true, "0" gives true, and "1" or any other value gives false.
	 */
	public boolean isAdultMonographType (){
		if (TextUtils.isEmpty(MonographType)){
			return true;
		}
		return Monograph.monographTypeAdult.equals(MonographType);
	}
}
