package com.obnomex.util;

/**
 * Lenient parsing of text values with a default for missing or malformed input.
 */
public class Parse {

	public static int integer(String s, int defValue) {
		if (s == null) return defValue;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static long longInteger(String s, long defValue) {
		if (s == null) return defValue;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/** "1", "true", "yes" give true; "0", "false", "no" give false (case ignored); else the default. */
	public static boolean bool(String s, boolean defValue) {
		if (s == null) return defValue;
		String v = s.trim();
		if (v.equals("1") || v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes")) return true;
		if (v.equals("0") || v.equalsIgnoreCase("false") || v.equalsIgnoreCase("no")) return false;
		return defValue;
	}
}
