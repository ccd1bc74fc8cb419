/*
 * A search result pairing a GpcId with a display name, built either directly or from a cursor row.
 * Equality and hashing use both fields, so duplicate results collapse in hash-based sets.
 */
package com.valronor.elseviercp.pojo;

import android.database.Cursor;

import java.io.Serializable;

public class InteractionSearch implements Serializable{

	public static final String columnName = "Name";
	public static final String columnGpcId = "GpcId";
	public String GpcId;
	public String Name;

	public InteractionSearch(String gpcId, String term) {
		this.GpcId = gpcId;
		this.Name = term;
	}

	@Override
	public boolean equals(Object o) {

		if (this == o)
			return true;
		// The classes must match exactly, so a subclass instance is never equal to one of this
		// class.
		if (o == null || InteractionSearch.class != o.getClass()) {
			return false;
		}

		InteractionSearch that = (InteractionSearch) o;

		// Both fields must be non-null here and in hashCode, since their own equals and hashCode
		// are called.
		if (!GpcId.equals(that.GpcId)) {
			return false;
		}
		return Name.equals(that.Name);

	}

	@Override
	public int hashCode() {
		// 31 times the GpcId hash plus the Name hash, which matches equals.
		int result = GpcId.hashCode();
		result = 31 * result + Name.hashCode();
		return result;
	}

	public InteractionSearch(Cursor cursor) {
		GpcId = cursor.getString(cursor.getColumnIndex(columnGpcId));
		Name = cursor.getString(cursor.getColumnIndex(columnName));
	}
}
