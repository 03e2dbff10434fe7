/*
 * Turns a system setting, plus a broadcast that can prompt a refresh, into AlarmState values for
 * the listeners held by the Observers base class. One shared instance, made by getInstance,
 * registers a broadcast receiver and a content observer on Settings.System when it attaches, and
 * both call scheduleUpdate when something changes. notifyListeners then reads the setting, builds
 * a fresh AlarmState, passes it to the base class and clears firstLoad. When the last listener
 * detaches, both registrations are dropped before the base class detach runs.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import java.lang.reflect.Field;

public class SettingsStateMonitor extends Observers<AlarmState> {

	protected static String TAG = SettingsStateMonitor.class.getSimpleName();
	
	private static SettingsStateMonitor instance;
	/**
	 * Built on the thread that first calls getInstance, so that thread needs a Looper and receives
	 * the content observer's onChange calls.
	 */
	private final Handler observerHandler = new Handler();
	
	private final Context context;
	private final SettingObserver observer;
	
	/**
	 * Lets the receiver act while monitoring is disabled, until the first notification has gone
	 * out.
	 */
	private boolean firstLoad = true;
	private boolean alarmEnabled = false;
	
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			
			if ((enabled || (!enabled && firstLoad)) 
				&& intent != null) {
				
				final Bundle bundle = intent.getExtras();
				
				if (bundle != null && bundle.containsKey(AlarmState.decrypt(""))) {

					// This value is replaced when notifyListeners recomputes alarmEnabled from the
					// setting.
					alarmEnabled = bundle.getBoolean(AlarmState.decrypt(""));

					scheduleUpdate();
				}
			}
		}
	};

	private static final String stateAction;

	// Reads the broadcast action from Intent by reflection, with a fallback.
	static {

		String action = AlarmState.decrypt("");

		try {
			final Field field = Intent.class.getDeclaredField(
				AlarmState.decrypt(""));

			if (field != null) {

				field.setAccessible(true);

				action = (String) field.get(null);

				if (action == null) {

					action = AlarmState.decrypt("");
				}
			}
		}
		catch (final Throwable problem) {

			action = AlarmState.decrypt("");
		}

		stateAction = action;
	}

	private static boolean initialized = false;
	/**
	 * Must stay below the static block that sets stateAction: static initializers run in textual
	 * order, so moving this up would build the filter from null.
	 */
	private static final IntentFilter intentFilter = new IntentFilter(stateAction);

	public static final boolean isInitialized() {

		return initialized;
	}

	static {

		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}
	
	private SettingsStateMonitor(final Context context) {
		
		this.context = context.getApplicationContext();
		this.observer = new SettingObserver(observerHandler);
		
		onAttach();
	}
	
	/**
	 * Only the first caller's context is used; later calls return the existing instance but still
	 * mark the monitor initialized.
	 */
	public static final synchronized SettingsStateMonitor getInstance(final Context context) {
		
		if (instance == null) {
			
			instance = new SettingsStateMonitor(context);
		}

		initialized = true;

		return instance;
	}
	
	@Override
	protected final synchronized void onAttach() {
		
		// The receiver is registered only while the base class dirty flag is clear, but the
		// content observer is registered on every call.
		if (!dirty) {

			context.registerReceiver(receiver, intentFilter);
		}
		
		// notifyForDescendants is true, so a change to any system setting triggers an update, not
		// just a change to the one read in notifyListeners.
		context.getContentResolver().
			registerContentObserver(Settings.System.CONTENT_URI, true, observer);
		
		dirty = true;
	}
	
	private final class SettingObserver extends ContentObserver {
		
		public SettingObserver(final Handler handler) {

			super(handler);
		}
		
		@Override
		public final boolean deliverSelfNotifications() { return true; }

		@Override
		public final void onChange(final boolean selfChange) {

			super.onChange(selfChange);

			scheduleUpdate();
		}
	}

	@Override
	protected final synchronized void notifyListeners() {
		
		final String settingValue = Settings.System.getString(
			context.getContentResolver(), 
			
			AlarmState.decrypt(""));
		
		// Counts as enabled when the setting exists and differs from a string from
		// AlarmState.decrypt; a missing setting counts as disabled.
		alarmEnabled = settingValue != null && 

			!AlarmState.decrypt("").equals(settingValue);
		
		value = new AlarmState(
			alarmEnabled, settingValue);
		
		super.notifyListeners();
		
		if (this != null) {

			firstLoad = false;
		}
	}

	@Override
	public final void detach(final Listener<AlarmState> listener) {
		
		removeListener(listener);
		// Registrations are kept while other listeners remain; only the last detach unregisters,
		// and errors from a receiver or observer that is already gone are swallowed.
		if (!listeners.isEmpty()) return;
		
		try {

			context.unregisterReceiver(receiver);
		}
		catch (final IllegalArgumentException invalid) {
			
		}
		
		try {
			
			context.getContentResolver().unregisterContentObserver(
				observer);
		}
		catch (final Throwable suppress) {
			
		}
		
		super.detach(listener);
	}
}
