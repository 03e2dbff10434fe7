/*
 * Stand-in for the analytics SDK's public agent (com.flurry.android.FlurryAgent).
 * There is no analytics server here: sessions are kept in memory by f_2, the
 * same agent under its internal name, and nothing is sent.
 */
package com.flurry.android;

import android.content.Context;

/** Opens and closes analytics sessions, one call per screen or service start and stop. */
public final class FlurryAgent {

	private FlurryAgent() {}

	/** Opens a session for {@code context} under the application key. */
	public static void onStartSession(final Context context, final String apiKey) {
		f_2.a(context, apiKey);
	}

	/** Closes the session {@code context} opened. */
	public static void onEndSession(final Context context) {
		f_2.a(context);
	}
}
