/*
 * Stand-in for the analytics SDK's delayed end of a session (posted by v_2).
 */
package com.flurry.android;

/** Ends the session unless a context opened it again meanwhile. */
final class F implements Runnable {

	private final v_2 a;

	F(final v_2 task) {
		a = task;
	}

	@Override
	public final void run() {
		a.b.m();
	}
}
