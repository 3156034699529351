/*
 * Null-tolerant string helpers: an emptiness test and a null-to-empty conversion.
 */
package jpos;

public class StringUtils {

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}
}
