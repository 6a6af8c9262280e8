package com.weltarix.lambda.common.util;

import java.util.List;

public class StringUtil {

	/**
	 * The values joined with the separator between them.
	 */
	public static String seperatedValues(List<String> values, String separator) {
		// E.g. [a, b] with ", " gives "a, b"; null entries print as null.
		return String.join(separator, values);
	}
}
