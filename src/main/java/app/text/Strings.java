/*
 * Joins two strings into a new String through a StringBuilder.
 */
package app.text;

/**
 * String helpers.
 */
public final class Strings {

	public static String concat(String first, String second) {
		return new StringBuilder(first).append(second).toString();
	}
}
