/*
 * Stand-in for the analytics SDK's public agent (com.flurry.android.FlurryAgent).
 * It keeps the session in memory (open contexts, start, pause, length) and
 * sends nothing: there is no analytics server here.
 */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/** Opens and closes analytics sessions, one call per screen or service start and stop. */
public final class FlurryAgent {

	/** How long (ms) a session waits for a context to come back after the last one closed it. */
	static long k = 10000;

	/** Whether closing a session also clears the values looked up during it. */
	static boolean q = false;

	private static final FlurryAgent agent = new FlurryAgent();

	/** Runs the session tasks (x, v_2, F) in order. */
	final Handler u = new Handler(Looper.getMainLooper());

	/** Values looked up during the session. */
	final O ad = new O();

	/** Whether the agent has been set up. */
	boolean y;

	String apiKey;
	boolean sessionActive;
	long sessionStart, pauseTime, sessionLength;
	private int openContexts;

	private FlurryAgent() {}

	/** Opens a session for {@code context} under the application key. */
	public static void onStartSession(final Context context, final String apiKey) {
		agent.start(context, apiKey);
	}

	/** Closes the session {@code context} opened. */
	public static void onEndSession(final Context context) {
		agent.end(context);
	}

	private synchronized void start(final Context context, final String key) {
		apiKey = key;
		openContexts++;
		u.post(new x(this, context, sessionActive));
	}

	private synchronized void end(final Context context) {
		if (openContexts > 0 && --openContexts == 0) {
			u.post(new v_2(this, false, context));
		}
	}

	/** Sets the agent up on its first session. */
	static void access$800(final FlurryAgent agent, final Context context) {
		agent.y = true;
	}

	/** Starts a session, or goes on with the open one when {@code resume} and it is still open. */
	static void access$1100(final FlurryAgent agent, final Context context, final boolean resume) {
		synchronized (agent) {
			if (!resume || !agent.sessionActive) {
				agent.sessionActive = true;
				agent.sessionStart = System.currentTimeMillis();
			}
		}
	}

	/** Notes when the last context closed the session. */
	synchronized void j() {
		pauseTime = System.currentTimeMillis();
	}

	/** Counts the session's length up to that pause. */
	synchronized void l() {
		sessionLength = pauseTime - sessionStart;
	}

	/** Ends the session if no context opened it again while it waited (run by F). */
	synchronized void m() {
		if (openContexts == 0) {
			sessionActive = false;
		}
	}
}
