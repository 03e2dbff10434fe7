/*
 * Stand-in for the analytics SDK's store of looked-up values (no server here:
 * it answers only what was put in it).
 */
package com.flurry.android;

import java.util.HashMap;
import java.util.Map;

/** Values by key, looked up by t_2. */
final class O {

	private final Map<String, String> a = new HashMap<String, String>();

	/** The value stored under {@code key}, or null. */
	static String access$1100(final O store, final String key) {
		synchronized (store) {
			return store.a.get(key);
		}
	}

	/** Forgets every value. */
	synchronized void c() {
		a.clear();
	}
}
