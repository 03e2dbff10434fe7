/*
 * Holds one static method that calls ServiceForegroundCompat.decryptString and returns its result
 * unchanged.
 */
package com.taltelio.android.wp7bar;

/** Decodes the package's hidden strings: the same decoder under another name. */
public final class AppSingleton {
	public static String decryptString(String s) { return ServiceForegroundCompat.decryptString(s); }
}
