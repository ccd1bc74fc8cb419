package com.valronor.elseviercp.util;

import android.database.DatabaseUtils;
import android.text.TextUtils;

import java.util.Locale;

public final class StringUtils {

	/**
	 * Converts string to SQL escaped one, to use in query
	 * @param str Input
	 * @return SQL Escaped String
	 */
	public static String escapeForSql(String str) {
		// Null and empty input are returned unchanged.
		if (TextUtils.isEmpty(str)) return str;
		String escaped = DatabaseUtils.sqlEscapeString(str);
		//DatabaseUtils.sqlEscapeString wraps escaped string with quotes, remove it
		if (escaped.startsWith("'") && escaped.endsWith("'")) {
			escaped = escaped.substring(1, escaped.length()-1);
		}
		return escaped;
	}

	public static boolean isNotEmpty(CharSequence str) {
		return !isEmpty(str);
	}

	public static boolean isEmpty(CharSequence str) {
		return str == null || str.length() == 0;
	}

	/**
	 * Example: 1500 with si gives exp 1 and "1.50 kB". 1048576 without si gives exp 2 and "1.00
	 * MiB". Values below the base, negatives included, print as "<n> B".
	 */
	public static String formatFileSize(long size, boolean si) {
		int base = si ? 1000 : 1024;
		if (size < base) return size + " B";
		int exp = (int) (Math.log(size) / Math.log(base));
		String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.getDefault(), "%.2f %sB", size / Math.pow(base, exp), pre);
	}
}
