/*
 * Reads one search hit from a database row, which may be a monograph or an indication,
 * contraindication or adverse-reaction term, and describes how the results are grouped. The Cursor
 * constructor fills the public fields and sets the list row layout. The static maps turn the
 * source table name into a section index and a type label. SectionNum and sectionRatios describe
 * the four sections. equals and hashCode let duplicate hits be found in hash-based collections,
 * and the nested comparator sorts hits by name.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;
import android.text.TextUtils;

import com.valronor.elseviercp.R;

import java.io.Serializable;
import java.util.Comparator;
import java.util.HashMap;

public class MonographSearchObject extends BaseObject implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public static final String tableMonograph = "Monograph";
	public static final String tableGsTermIndi = "GsTermIndi";
	public static final String tableGsTermCont = "GsTermCont";
	public static final String tableGsTermAdve = "GsTermAdve";
	public static final String tableGsTerm = "GsTerm";
	
	public static final String columnName = "Name";
	public static final String columnTableName = "TableName";
	public static final String columnCpNum = "CpNum";//CP item number
	public static final String columnGsTermId = "GsTermId";//gs terminology id
	public static final String columnMonographType = "MonographType";//use 1 digit number represents monograph type instead of string in DB
	
	/**
	 * Only the four section tables have entries, so a lookup for tableGsTerm or an unknown name
	 * returns null.
	 */
	public static final HashMap<String,String> tableNameToTypeMap = new HashMap<String,String>(); //Mapping from table name to matching type label
	static {
		tableNameToTypeMap.put(tableMonograph, "Monograph");
		tableNameToTypeMap.put(tableGsTermIndi, "Indication");
		tableNameToTypeMap.put(tableGsTermCont, "Contraindication");
		tableNameToTypeMap.put(tableGsTermAdve, "Adverse Reaction");
	};
	
	/**
	 * These indexes line up with sectionRatios and run from 0 to SectionNum - 1, so a TableName
	 * read from the row picks its section. For example, "GsTermCont" gives 2.
	 */
	public static final HashMap<String,Integer> tableNameToIndex = new HashMap<String, Integer>(); //Mapping from table name to section index
	static {
		tableNameToIndex.put(tableMonograph, 0);
		tableNameToIndex.put(tableGsTermIndi, 1);
		tableNameToIndex.put(tableGsTermCont, 2);
		tableNameToIndex.put(tableGsTermAdve, 3);
	};
	
    public String Name;
    public String TableName;
    public String GsTermId;
    public String CpNum;
    public String MonographType;
    public static final int SectionNum = 4;
    /**
     * There is one entry per section index, so the array length must stay equal to SectionNum.
     */
    public static final int[] sectionRatios = {11,3,3,3};//monograph/indication/contraindication/ADR section size ratio
    public int sectionSize;  
    public int layoutResourceId;
    
    public MonographSearchObject() {
	}
    
    /**
     * Two hits are equal when CpNum, MonographType, Name and GsTermId match, with null equal to
     * null. TableName, sectionSize and layoutResourceId are not compared.
     */
    @Override
    public boolean equals(Object o) {
    	if(!(o instanceof MonographSearchObject))
    		return false;
    	if(o == this) 
    		return true;
    	MonographSearchObject obj = (MonographSearchObject)o;    	
    	if(!TextUtils.equals(CpNum, obj.CpNum))
    		return false;
    	if(!TextUtils.equals(MonographType, obj.MonographType))
    		return false;
    	if(!TextUtils.equals(Name, obj.Name))
    		return false;
    	if(!TextUtils.equals(GsTermId, obj.GsTermId))
    		return false;
    	return true;
    }
    @Override
    public int hashCode() {
    	int hashCode = 1;
    	final int base = 31;
    	hashCode = base * hashCode + (CpNum == null? 0 : CpNum.hashCode());
    	hashCode = base * hashCode + (MonographType == null? 0 : MonographType.hashCode());
    	hashCode = base * hashCode + (Name == null? 0 : Name.hashCode());
    	hashCode = base * hashCode + (GsTermId == null? 0 : GsTermId.hashCode());
    	
    	return hashCode;
    }
    
    /**
     * Each column is read by name through the inherited getString. Every hit made this way uses
     * the same row layout.
     */
    public MonographSearchObject(Cursor cursor) {
        Name = getString(cursor, columnName);
        TableName = getString(cursor, columnTableName);
        GsTermId = getString(cursor, columnGsTermId);
        CpNum = getString(cursor, columnCpNum);
        MonographType = getString(cursor, columnMonographType);
        
        layoutResourceId = R.layout.search_monograph_search_item;
    }
    
    // Data sources of columnMonographType
    public static final String[] monographTypeToString = {
    	"Adult Monograph",
    	"Pediatric Monograph"
    };
    
    /**
     * Orders by Name without regard to case, for example "aspirin" before "Ibuprofen". A null Name
     * on either side throws NullPointerException.
     */
    public static class MonographSearchObjectComparator implements Comparator<MonographSearchObject> {
        @Override
        public int compare(MonographSearchObject lhs, MonographSearchObject rhs) {
            return (lhs.Name.toLowerCase().compareTo(rhs.Name.toLowerCase()));
        }
    }
	
}
