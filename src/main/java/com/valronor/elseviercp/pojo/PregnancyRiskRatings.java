/*
 * Holds the three trimester description texts of a pregnancy risk rating, copied from the current
 * row of a cursor.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

/**
 * 
 * @Description Holds the pregnancy risk rating descriptions for each trimester.
 * 
 */
public class PregnancyRiskRatings implements Serializable{

	public static final String columnTrimester1Description = "trimester1_text";
	public static final String columnTrimester2Description = "trimester2_text";
	public static final String columnTrimester3Description = "trimester3_text";
	
	public String trimester1Description;
	public String trimester2Description;
	public String trimester3Description;

	/**
	 * All three columns are looked up without checking that they exist, so the query must select
	 * every trimester column.
	 */
	public PregnancyRiskRatings(Cursor cursor){
		trimester1Description = cursor.getString(cursor.getColumnIndex(columnTrimester1Description));
		trimester2Description = cursor.getString(cursor.getColumnIndex(columnTrimester2Description));
		trimester3Description = cursor.getString(cursor.getColumnIndex(columnTrimester3Description));
	}
	
	/**
	 * Leaves all three descriptions null.
	 */
	public PregnancyRiskRatings(){
		
	}

}
