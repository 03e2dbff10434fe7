/*
 * Offers one static decode method that returns its argument unchanged, null included.
 */
package com.taltelio.android.wp7ui.widget;

/** Hands back the package's hidden strings as they come: the package has no decoder of its own. */
public final class Resources {
	public static String decode(String s) { return s; }
}
