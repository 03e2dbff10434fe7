package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

public final class RingerStateMonitor
                    extends Observers<RingerState> {

	protected static String tag = 
		BatteryMonitor.class.getSimpleName();
	
	private static boolean initialized = false;
	
	private final static IntentFilter filter =
		new IntentFilter();
	
	// Singleton instance.
	private static RingerStateMonitor instance;

	// Static initialization.
	static {
		filter.addAction(AlarmState.decrypt(""));
		filter.addAction(AlarmState.decrypt(""));
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}
	
	private final Context appContext;
	
	private boolean notifyEnabled = true;
	
	private final BroadcastReceiver receiver = 
			new BroadcastReceiver() {
				@Override public void onReceive(Context context, Intent intent) {
					if (enabled)
						scheduleUpdate();
				}
	};

	
	// Audio manager.
	private final AudioManager audioManager;
	
	/**
	 * Default singleton constructor for
	 * the RingerStateMonitor class.
	 * @param context a context whose application
	 * context shall be retained. 
	 */
	private RingerStateMonitor(Context context) {
		this.appContext = context.getApplicationContext();
		this.audioManager = (AudioManager) context
				.getSystemService(AlarmState.decrypt(""));
		
		onAttach();
	}

	/**
	 * As this class creates broadcast receivers, the instance
	 * of this singleton must be acquired. Only the
	 * application context of the context passed to it
	 * is retained.
	 * @param context A context whose application context will
	 * be used to start the monitor.
	 * @return the single instance of RingerStateMonitor.
	 */ 
	public synchronized final static RingerStateMonitor
			getInstance(Context context) {
		
		if (instance == null) {
			instance = new RingerStateMonitor(context);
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
	protected final void notifyListeners() {
		// Always notify listeners.
		value = new RingerState(audioManager.getRingerMode());
		super.notifyListeners();
	}
	
	@Override
	public final synchronized void detach(final Listener<RingerState> listener) {
		removeListener(listener);
		if (!listeners.isEmpty()) return;
		try {
			appContext.unregisterReceiver(receiver);
		} catch (final IllegalArgumentException e) { }
		
		super.detach(listener);
	}
}
