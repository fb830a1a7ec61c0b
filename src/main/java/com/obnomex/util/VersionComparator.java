package com.obnomex.util;

/**
 * Compares dotted version names ("3.0.11") part by part as numbers; missing parts count as 0 and
 * only the leading digits of a part are read ("2b" is 2).
 */
public class VersionComparator {

	/**
	 * Compares an actual version against a reference version.
	 *
	 * @return -1 when version is older than reference, 1 when it is newer, 0 when both are equal.
	 *         A null or empty reference gives 0.
	 */
	public static int compare(String reference, String version) {
		if (reference == null || reference.trim().length() == 0) return 0;
		String[] ref = reference.trim().split("\\.");
		String[] ver = (version == null) ? new String[0] : version.trim().split("\\.");
		int n = Math.max(ref.length, ver.length);
		for (int i = 0; i < n; i++) {
			long r = i < ref.length ? part(ref[i]) : 0;
			long v = i < ver.length ? part(ver[i]) : 0;
			if (v < r) return -1;
			if (v > r) return 1;
		}
		return 0;
	}

	private static long part(String s) {
		long val = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') break;
			val = val * 10 + (c - '0');
		}
		return val;
	}
}
