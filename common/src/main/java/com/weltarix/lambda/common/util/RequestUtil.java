/*
 * Removes duplicate strings while keeping the order of first occurrence, and trims single strings
 * or lists of strings.
 */
package com.weltarix.lambda.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RequestUtil {

	public static List<String> removeDuplicateSkus(final List<String> skus) {

		return removeDuplicates(skus);

	}

	public static List<String> removeDuplicates(List<String> values) {
		List<String> updatedvalues = new ArrayList<>();
		if (null != values && values.size() > 0) {
			// LinkedHashSet keeps the first copy of each value in its original position. A null or
			// empty input returns a new empty list instead.
			Set<String> set = new LinkedHashSet<>(values);
			updatedvalues.addAll(set);

			return updatedvalues;
		}

		return updatedvalues;
	}

	public String trim(final String value) {
		return (value != null ? value.trim() : null);
	}

	/**
	 * Null entries are dropped rather than kept, and the list itself must not be null.
	 */
	public List<String> trim(final List<String> values) {
		List<String> valuesTrim = new ArrayList<>();
		for (String v : values) {
			String tv = trim(v);
			if (tv != null) {
				valuesTrim.add(tv);
			}
		}
		return valuesTrim;
	}
}
