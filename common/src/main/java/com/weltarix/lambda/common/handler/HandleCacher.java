/*
 * Keeps one process-wide instance, created on the first getInstance call, that collects arbitrary
 * objects in a set, so an object equal to one already held is stored once.
 */
package com.weltarix.lambda.common.handler;

import java.util.HashSet;
import java.util.Set;

public class HandleCacher {
	private static HandleCacher single_instance = null;

	private HandleCacher() {
	}

	public static HandleCacher getInstance() {
		if (single_instance == null)
			single_instance = new HandleCacher();
		return single_instance;
	}

	private Set<Object> handles = new HashSet<Object>();

	public void addHandle(Object handle) {
		this.handles.add(handle);
	}
}
