/*
 * Offers three string stages that return their argument unchanged, and encode, which turns bytes
 * into Base64 bytes.
 */
package com.taltelio.android.wp7bar.util;

import android.util.Base64;

/** Second stage of the hidden strings (handed back as they come), and the text form of binary data. */
public final class PrefsHelper {
	public static String decode(String s) { return s; }

	public static String resolve(String s) { return s; }

	public static String unscramble(String s) { return s; }

	/** Base64 text of the given bytes (a certificate's encoding). */
	public static byte[] encode(byte[] data) { return Base64.encode(data, Base64.NO_WRAP); }
}
