/*
 * Checks whether a whole string is an 11-digit mobile number starting with 1, using one
 * precompiled pattern.
 */
package com.peldetia.ffdog.utils;

import java.util.regex.Pattern;

public class RegexUtils {

	/**
	 * The anchors and matches() cover the whole string: "13800000001" passes, while "1380000000"
	 * (ten digits) and "2391234567" fail; without UNICODE_CHARACTER_CLASS, \d matches only ASCII
	 * digits.
	 */
	private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");

	private RegexUtils() {
	}

	/** Whether phone is a mainland China mobile number: 11 digits starting with 1. */
	public static boolean regPhone(String phone) {
		// Null gives false rather than an exception.
		return phone != null && PHONE.matcher(phone).matches();
	}
}
