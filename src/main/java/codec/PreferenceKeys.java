/*
 * Provides two string stages that return their argument unchanged, and Base64 decoding that
 * reports bad input as a DecodingException.
 */
package codec;

import android.util.Base64;

/** Second stage of the hidden strings (handed back as they come), and Base64 keys and signatures. */
public final class PreferenceKeys {
	public static String resolve(String s) { return s; }

	public static String decodeString(String s) { return s; }

	/** The bytes of a Base64 text (a public key or a signature); a text that is not Base64 throws {@link DecodingException}. */
	public static byte[] decode(String s) {
		// Base64.decode signals bad input with IllegalArgumentException; that exception is
		// rewrapped as the cause.
		try { return Base64.decode(s, Base64.DEFAULT); }
		catch (IllegalArgumentException e) { throw new DecodingException(e); }
	}
}
