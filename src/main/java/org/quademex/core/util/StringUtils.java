package org.quademex.core.util;

import java.util.Arrays;

public class StringUtils {

	/**
	 * @return the elements in brackets, for log lines
	 */
	public static String toString(Object[] array) {
		// A null array gives "null".
		return Arrays.toString(array);
	}

	/**
	 * @return the text with its first letter in upper case: "name" gives "Name"
	 */
	public static String capitalFirstLetter(String text) {
		if (isEmpty(text)) {
			return text;
		}
		// Only the first UTF-16 char is changed; "1st" stays "1st".
		return Character.toUpperCase(text.charAt(0)) + text.substring(1);
	}

	/**
	 * @return true when the text holds a character other than white space
	 */
	public static boolean hasText(String text) {
		// trim drops every char up to U+0020, so " \t\n" gives false.
		return text != null && text.trim().length() > 0;
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	public static boolean notEmpty(String text) {
		return !isEmpty(text);
	}
}
