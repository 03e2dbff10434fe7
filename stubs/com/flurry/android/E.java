/*
 * Stand-in for the analytics SDK's periodic tick of p_2.
 */
package com.flurry.android;

/** Runs p_2's tick. */
final class E implements Runnable {

	private final p_2 a;

	E(final p_2 owner) {
		a = owner;
	}

	@Override
	public final void run() {
		a.a();
	}
}
