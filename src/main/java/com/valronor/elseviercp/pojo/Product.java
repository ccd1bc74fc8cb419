/*
 * Maps one Product table row onto public string fields, with the column-name constants shared by
 * queries and this constructor. It also builds the SQL that creates a composite index on the
 * Product table.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class Product implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public static final String columnProductId = "ProductId";//product id
	public static final String columnCpNum = "CpNum";//CP product item number
	public static final String columnProductName = "ProductName";
	public static final String columnProductNameLong = "ProductNameLong";
	public static final String columnGenericProductName = "GenericProductName";
	public static final String columnOffMarketDate = "OffMarketDate";
	public static final String columnManufacturerName = "ManufacturerName";
	public static final String columnLegendStatus = "LegendStatus";
	public static final String columnDeaClassification = "DeaClassification";
	public static final String columnTrimester1 = "Trimester1";//pregnancy risk rating for trimester1
	public static final String columnTrimester2 = "Trimester2";//pregnancy risk rating for trimester2
	public static final String columnTrimester3 = "Trimester3";//pregnancy risk rating for trimester3
	public static final String columnDesiStatus = "DesiStatus";
	public static final String columnNDC9 = "NDC9";//NDC product code 
	public static final String columnISMPName = "ISMPName";
	public static final String columnGpcId = "GpcId";
	
	/**
	 * Named index that getCreateIndexQuery creates on the Product table.
	 */
	public static final String INDEX_NAME = "DuplicateProductIndex";
	
	public String ProductId;
	public String CpNum;
	public String ProductName;
	public String GenericProductName;
	public String OffMarketDate;
	public String ManufacturerName;
	public String LegendStatus;
	public String DeaClassification;
	public String Trimester1;
	public String Trimester2;
	public String Trimester3;
	public String DesiStatus;
	public String NDC9;
	public String ISMPName;
	public String GpcId;
	public String ProductNameLong;

	/**
	 * Reads the cursor's current row. Every column except ProductNameLong is looked up without a
	 * presence check, so the query must select all of them.
	 */
	public Product(Cursor cursor) {
		ProductId = cursor.getString(cursor.getColumnIndex(columnProductId));
		CpNum = cursor.getString(cursor.getColumnIndex(columnCpNum));
		ProductName = cursor.getString(cursor.getColumnIndex(columnProductName));
		GenericProductName = cursor.getString(cursor.getColumnIndex(columnGenericProductName));
		OffMarketDate = cursor.getString(cursor.getColumnIndex(columnOffMarketDate));
		ManufacturerName = cursor.getString(cursor.getColumnIndex(columnManufacturerName));
		LegendStatus = cursor.getString(cursor.getColumnIndex(columnLegendStatus));
		DeaClassification = cursor.getString(cursor.getColumnIndex(columnDeaClassification));
		Trimester1 = cursor.getString(cursor.getColumnIndex(columnTrimester1));
		Trimester2 = cursor.getString(cursor.getColumnIndex(columnTrimester2));
		Trimester3 = cursor.getString(cursor.getColumnIndex(columnTrimester3));
		DesiStatus = cursor.getString(cursor.getColumnIndex(columnDesiStatus));
		NDC9 = cursor.getString(cursor.getColumnIndex(columnNDC9));
		ISMPName = cursor.getString(cursor.getColumnIndex(columnISMPName));
		GpcId = cursor.getString(cursor.getColumnIndex(columnGpcId));
		
		// ProductNameLong is optional in the result set
		if(cursor.getColumnIndex(columnProductNameLong)>-1){
			ProductNameLong = cursor.getString(cursor.getColumnIndex(columnProductNameLong));
		}
	}
	
	/**
	 * Builds "CREATE INDEX IF NOT EXISTS DuplicateProductIndex on Product (ProductName,
	 * ManufacturerName, NDC9, OffMarketDate);". IF NOT EXISTS lets this run again without error.
	 * Column order matters because the index can serve lookups that filter on ProductName first.
	 */
	public static String getCreateIndexQuery() {
		return "CREATE INDEX IF NOT EXISTS " + INDEX_NAME + " on Product (" + columnProductName + ", " + Product.columnManufacturerName + ", " + Product.columnNDC9 + ", " + Product.columnOffMarketDate + ");";
	}
	
}
