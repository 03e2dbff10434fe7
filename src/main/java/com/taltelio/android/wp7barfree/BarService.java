/*
 * Started service that holds a StatusBarController from onCreate until release, refuses binding,
 * and asks to be restarted if killed. On destroy it releases the controller, ends the Flurry
 * session and ends the process.
 */
package com.taltelio.android.wp7barfree;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Process;

import com.flurry.android.FlurryAgent;
import com.taltelio.android.wp7bar.StatusBarController;
import com.taltelio.android.wp7bar.StatusBarManager;

public final class BarService extends Service {

	/* This class's simple name. */
	public static final String SIMPLE_NAME = BarService.class.getSimpleName();

	/* Application package name. */
	public static final String PACKAGE_NAME = BarService.class.getPackage().getName();

	/**
	 * Built in onCreate and shut down and nulled once by release.
	 */
	private StatusBarController statusBarController;
	private boolean connected;
	private boolean created = false;
	private boolean started = false;
	private boolean stopped = false;
	/**
	 * Keeps release from shutting the controller down twice across onUnbind and onDestroy.
	 */
	private boolean released = false;

	@Override
	public final IBinder onBind(final Intent intent) {
		// Returning null means no client can bind to this service.
		return null;
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		// Flurry session keyed by StatusBarManager.PREF_KEY_CARRIER, ended in onDestroy.
		FlurryAgent.onStartSession(this, StatusBarManager.PREF_KEY_CARRIER);

		statusBarController = new StatusBarController(this);
		created = true;
	}

	@Override
	public final boolean onUnbind(final Intent intent) {
		if (connected) {
			release();
			connected = false;
		}
		return false;
	}

	private void release() {
		if (!released) {
			if (statusBarController != null) {
				statusBarController.shutdown();
				statusBarController = null;
			}
			released = true;
		}
	}

	@Override
	public final void onDestroy() {
		release();

		FlurryAgent.onEndSession(this);
		// Ends the whole process after releasing the controller and ending the session.
		Process.killProcess(Process.myPid());
		super.onDestroy();
	}

	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		// START_STICKY asks the system to recreate the service if it is killed after being
		// started.
		return START_STICKY;
	}
}
