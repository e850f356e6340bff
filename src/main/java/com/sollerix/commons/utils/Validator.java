/*
 * Checks trimmed text against two precompiled patterns, so leading and trailing spaces never cause
 * a mismatch.
 */
package com.sollerix.commons.utils;

import java.util.regex.Pattern;

/**
 * Account format checks; null or empty text is no match.
 */
public class Validator {

	private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");

	/**
	 * Digits only, six to fifteen of them, with an optional leading plus; +12345678 matches, but
	 * 12-34 does not.
	 */
	private static final Pattern PHONE = Pattern.compile("^\\+?[0-9]{6,15}$");

	public static boolean isEmail(String text) {
		return text != null && EMAIL.matcher(text.trim()).matches();
	}

	public static boolean isPhone(String text) {
		return text != null && PHONE.matcher(text.trim()).matches();
	}
}
