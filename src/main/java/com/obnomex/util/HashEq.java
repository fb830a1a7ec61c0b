package com.obnomex.util;

/**
 * Helpers for hashCode/equals implementations.
 */
public class HashEq {

	/** Combines the values like Arrays.hashCode(long[]): 31 * h + (int) (v ^ (v >>> 32)). */
	public static int hashLongs(long[] values) {
		int h = 1;
		for (long v : values) {
			h = 31 * h + (int) (v ^ (v >>> 32));
		}
		return h;
	}

	/** Null-safe equals: two nulls are equal. */
	public static boolean equals(Object a, Object b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
}
