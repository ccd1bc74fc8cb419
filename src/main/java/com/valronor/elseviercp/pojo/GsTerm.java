/*
 * Holds column names for a term table and two package-private fields; with no constructor, the
 * fields stay null unless code in this package sets them.
 */
package com.valronor.elseviercp.pojo;

import java.io.Serializable;

public class GsTerm implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String columnGsTermId = "GsTermId";
	public static final String columnName = "Name";

	String GsTermId;
	String Name;
}
