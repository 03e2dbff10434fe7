package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.Locale;

public class LanguageStateMonitor
extends Observers<LanguageState> {

	protected static String tag =
	LanguageStateMonitor.class.getSimpleName();
	
	private static boolean initialized = false;
	
	private final static IntentFilter filter =
		new IntentFilter();
	
	// Singleton instance.
	private static LanguageStateMonitor instance;
	
	
	// Static initialization.
	static {
		filter.addAction(AlarmState.decrypt(""));
		filter.addAction(AlarmState.decrypt(""));
		filter.addAction(AlarmState.decrypt(""));
		filter.addAction(AlarmState.decrypt(""));
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}
	
	private final Context appContext;

	private boolean notifyEnabled = true;

	private Intent lastIntent;

	private String languageCode;

	private boolean enabledFlag = false,
	secondaryFlag = false;

	private final BroadcastReceiver receiver =
		new BroadcastReceiver() {

		@Override public void onReceive(Context context, Intent intent) {

			if (intent != null) {
				lastIntent = intent;

				if (AlarmState.decrypt("")
						.equals(
								lastIntent
								.getAction())) {

					enabledFlag =
						lastIntent.getIntExtra(
								AlarmState.decrypt(""), 
								0) == 1;

					secondaryFlag =
						lastIntent.getIntExtra(
								AlarmState.decrypt(""), 
								0) == 1;
				}

				if (enabled ||
						(!enabled && notifyEnabled))
					scheduleUpdate();
			}
		}
	};

	/**
	 * Default singleton constructor for
	 * the LanguageStateMonitor class.
	 * @param context a context whose application
	 * context shall be retained. 
	 */
	private LanguageStateMonitor(Context context) {
		this.appContext = context.getApplicationContext();
		onAttach();
	}

	/**
	 * As this class creates broadcast receivers, the instance
	 * of this singleton must be acquired. Only the
	 * application context of the context passed to it
	 * is retained.
	 * @param context A context whose application context will
	 * be used to start the monitor.
	 * @return the single instance of LanguageStateMonitor.
	 */ 
	public synchronized final static LanguageStateMonitor
	getInstance(Context context) {

		if (instance == null) {
			instance = new LanguageStateMonitor(context);
		}
		initialized = true;
		return instance;
	}

	public final static boolean isInitialized() {
		return initialized;
	}

	@Override
	protected final synchronized void onAttach() {

		if (!dirty)
			appContext.registerReceiver(receiver, filter);
		dirty = true;
	}

	@Override
	protected final synchronized void notifyListeners() {

		final String newLanguageCode =
			Locale.getDefault().getLanguage().toUpperCase();

		if (!newLanguageCode.equals(languageCode)) {
			languageCode = newLanguageCode;
			value = new LanguageState(languageCode);
			super.notifyListeners();

			if (this != null)
				notifyEnabled = false;
		}
	}

	@Override
	public final void detach(final Listener<LanguageState> listener) {
		removeListener(listener);
		if (!listeners.isEmpty()) return;
		try {
			appContext.unregisterReceiver(receiver);
		}
		catch (final IllegalArgumentException e) { }

		super.detach(listener);
	}
}
