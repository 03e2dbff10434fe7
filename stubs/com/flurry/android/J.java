/*
 * Stand-in for the analytics SDK's callback that receives a looked-up value (t_2, G).
 */
package com.flurry.android;

/** Receives the value t_2 looked up. */
interface J {
	void a(String value);
}
