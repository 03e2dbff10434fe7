/*
 * Every value here is built once when the class loads, and each string goes through
 * StringDecoder.decode before it is stored.
 */
package com.taltelio.android.wp7bar;

import android.content.Intent;

/**
 * Holds launch intents and a list of package names.
 */
public final class ActionConstants {


	public static final String TAG = ActionConstants.class.getSimpleName();
	
	private static final Intent primaryIntent =
			new Intent(StringDecoder.decode(""));

	private static final Intent secondaryIntent =
			new Intent(StringDecoder.decode(""));

	/**
	 * This is a single shared, mutable array of eight entries; callers get the array itself, not a
	 * copy.
	 */
	public static final String[] packageNames = new String[] {
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode(""),
		StringDecoder.decode("")};
	
}
// END CLASS ActionConstants
