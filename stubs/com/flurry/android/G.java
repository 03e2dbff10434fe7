/*
 * Stand-in for the analytics SDK's task that hands t_2's looked-up value to its callback.
 */
package com.flurry.android;

/** Hands the value to t_2's callback. */
final class G implements Runnable {

	private final t_2 a;

	private final String b;

	G(final t_2 task, final String value) {
		a = task;
		b = value;
	}

	@Override
	public final void run() {
		a.c.a(b);
	}
}
