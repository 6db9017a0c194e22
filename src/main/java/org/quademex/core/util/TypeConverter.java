/*
 * Turns setting text into boolean, int and long values, falling back to the caller's default when
 * the text is null or cannot be parsed, and renders objects as text while passing null through.
 */
package org.quademex.core.util;

/**
 * Converts setting text to values; null or unparsable text gives the default.
 */
public class TypeConverter {

	public static boolean toBoolean(String text, boolean defaultValue) {
		if (text != null) {
			text = text.trim();
			// Only true or false, in any case and after trimming, are accepted, so "yes" or "1"
			// yields defaultValue.
			if ("true".equalsIgnoreCase(text)) {
				return true;
			}
			if ("false".equalsIgnoreCase(text)) {
				return false;
			}
		}
		return defaultValue;
	}

	public static int toInt(String text, int defaultValue) {
		try {
			// A null text throws NullPointerException from trim and bad digits throw
			// NumberFormatException, and catching RuntimeException sends both to the default:
			// "12x" or null gives defaultValue.
			return Integer.parseInt(text.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static long toLong(String text, long defaultValue) {
		try {
			return Long.parseLong(text.trim());
		} catch (RuntimeException e) {
			return defaultValue;
		}
	}

	public static String toString(Object value) {
		return (value == null) ? null : value.toString();
	}
}
