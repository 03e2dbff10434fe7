/*
 * Stand-in for the analytics SDK's task that tells p_2's live listeners.
 */
package com.flurry.android;

import java.util.List;

/** Tells each listener of the list. */
final class D implements Runnable {

	private final List a;

	D(final List listeners) {
		a = listeners;
	}

	@Override
	public final void run() {
		for (final Object listener : a) {
			((I) listener).a();
		}
	}
}
