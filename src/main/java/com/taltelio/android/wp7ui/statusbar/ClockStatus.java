/*
 * Publishes the current time and the 24-hour preference to listeners through one shared instance.
 * The constructor reads the clock settings, registers a broadcast receiver and a system-settings
 * observer, then posts an update. Both sources end in scheduleUpdate. notifyListeners then stamps
 * the calendar with the current time and wraps it in a new TimeSnapshot.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.provider.Settings;
import android.text.format.DateFormat;

import java.util.Calendar;

public class ClockStatus extends Observers<TimeSnapshot> {
	
	protected static String TAG = ClockStatus.class.getSimpleName();
	
	private static ClockStatus instance = null;
	
	/**
	 * Set true by any getInstance call. Observers.invalidateAll reads it so that it never creates
	 * a clock that was not already requested.
	 */
	private static boolean initialized = false;
	
	private static final IntentFilter intentFilter = 
			new IntentFilter();
	
	static {
		intentFilter.addAction(AlarmState
				.decrypt(""));
		
		intentFilter.addAction(AlarmState
				.decrypt(""));
		
		intentFilter.addAction(AlarmState
				.decrypt(""));
		
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}

	private Calendar calendar;
	private boolean is24Hour;
	
	private final Context context;
	
	private final ContentObserver settingsObserver;
	
	private final BroadcastReceiver timeChangeReceiver = 
			new BroadcastReceiver() {
		
		@Override
		public final void onReceive(
				final Context context, final Intent intent) {
			
			// Only two of the filtered actions re-read the calendar and the 24-hour flag. Every
			// action received while enabled posts an update.
			if (enabled && 
					(intent.getAction().equals(AlarmState
							.decrypt("")) || 
					intent.getAction().equals(AlarmState
							.decrypt("")))) { 
				
				refreshTime();
			}
			
			if (enabled) scheduleUpdate();
		}
		
	};

	private ClockStatus(final Context context) {
		// Registration and unregistration both go through this application context, whichever
		// context was passed to getInstance.
		this.context = context.getApplicationContext();
		
		// Must exist before onAttach, which registers it.
		settingsObserver = new SettingsObserver();
		
		// Must run before the first posted update, since notifyListeners does nothing while
		// calendar is null.
		refreshTime();
		
		onAttach();
		
		scheduleUpdate();
	}

	public static final synchronized ClockStatus getInstance(
			final Context context) {
		
		if (instance == null) {
			instance = new ClockStatus(context);
		}
		
		initialized = true;
		return instance;
	}
	
	public static final boolean isInitialized() {
		return initialized;
	}
	
	@Override
	protected final synchronized void onAttach() {
		if (!dirty) {
			context.registerReceiver(
					timeChangeReceiver, intentFilter);
			
			context.getContentResolver()
					.registerContentObserver(Settings.System.CONTENT_URI, 
							true, settingsObserver);
		}
		
		dirty = true;
	}
	
	@Override
	public final synchronized void detach(
			final Observers.Listener<TimeSnapshot> listener) {
		removeListener(listener);
		// Sources stay registered while any listener entry remains, including entries whose
		// references were cleared.
		if (!listeners.isEmpty()) return;
		// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered, so a second detach on an empty list is silently ignored.
		try {
			context.unregisterReceiver(timeChangeReceiver);
			
			context.getContentResolver()
					.unregisterContentObserver(settingsObserver);
		} catch (final IllegalArgumentException e) { }
		
		// Clears dirty, so the next attach registers both sources again.
		super.detach(listener);
	}
	
	@Override
	protected final void notifyListeners() {
		if (calendar != null) {
			// The same Calendar is re-stamped on each update and handed to the new snapshot.
			calendar.setTimeInMillis(System.currentTimeMillis());
			value = new TimeSnapshot(calendar, is24Hour);
			
			super.notifyListeners();
		}
	}
	
	private final class SettingsObserver extends ContentObserver {
		
		public SettingsObserver() {
			// Uses the inherited handler, so onChange runs on the thread whose looper that handler
			// was created with.
			super(handler);
		}
		
		@Override
		public final void onChange(
				final boolean selfChange) {
			refreshTime();
			scheduleUpdate();
		}
		
	}
	
	private void refreshTime() {
		// Calendar.getInstance reads the current default time zone and locale, so a refresh picks
		// up changes to either.
		calendar = Calendar.getInstance();
		is24Hour = DateFormat.is24HourFormat(context);
	}
	
}
