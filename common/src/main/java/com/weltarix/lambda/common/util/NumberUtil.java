package com.weltarix.lambda.common.util;

public class NumberUtil {

	/**
	 * True when the text parses as a number.
	 */
	public static boolean isNumeric(String text) {
		if (text == null) {
			return false;
		}
		try {
			// Anything Double accepts passes, including NaN, Infinity, 1e3 and surrounding spaces.
			Double.parseDouble(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
