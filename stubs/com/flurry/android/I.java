/*
 * Stand-in for the analytics SDK's listener that p_2 ticks.
 */
package com.flurry.android;

/** Told on each of p_2's ticks. */
interface I {
	void a();
}
