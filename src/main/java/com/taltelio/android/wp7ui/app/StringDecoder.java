/*
 * Holds one static method that calls WPAlertDialog.decryptString and returns its result.
 */
package com.taltelio.android.wp7ui.app;

/** Decodes the package's hidden strings: the same decoder under another name. */
public final class StringDecoder {
	public static String decode(String s) { return WPAlertDialog.decryptString(s); }
}
