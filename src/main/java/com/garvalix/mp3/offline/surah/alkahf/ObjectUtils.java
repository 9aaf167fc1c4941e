/*
 * Null-tolerant equality: two nulls are equal, while a null and a non-null are not.
 */
package com.garvalix.mp3.offline.surah.alkahf;

public final class ObjectUtils {
	private ObjectUtils() {
	}

	public static boolean equal(Object a, Object b) {
		return a == b || (a != null && a.equals(b));
	}
}
