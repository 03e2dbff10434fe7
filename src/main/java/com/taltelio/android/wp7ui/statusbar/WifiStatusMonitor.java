/*
 * Keeps one process-wide monitor that turns WifiManager readings into WifiState values for
 * listeners of the Observers base class. The constructor registers a high-priority broadcast
 * receiver through onAttach. Each received action may update the hotspot flag and, while the base
 * class's enabled flag is set, schedules an update that reaches notifyListeners, which builds a
 * new WifiState. Detaching the last listener unregisters the receiver. WifiManager methods are
 * looked up by reflection at class load; getMethod finds only public ones, and a missing one stays
 * null.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiStatusMonitor extends Observers<WifiState> {

	protected static String TAG = WifiStatusMonitor.class.getSimpleName();
	
	private static WifiStatusMonitor sInstance = null;
	private static boolean isCreated = false;

	private final Context appContext;
	private WifiManager wifiManager;
	private boolean apEnabled = false;
	
	private static Method primaryCheckMethod = null;
	private static Method secondaryCheckMethod = null;
	
	static {
		try {
			// Look up a WifiManager method by reflection, as it may be hidden.
			primaryCheckMethod = WifiManager.class
					.getMethod(AlarmState.decrypt(""));
			if (primaryCheckMethod != null) 
				primaryCheckMethod.setAccessible(true);
		} catch (NoSuchMethodException ignored) { } 
		
		try {
			secondaryCheckMethod = WifiManager.class
					.getMethod(AlarmState.decrypt(""));
			if (secondaryCheckMethod != null) 
				secondaryCheckMethod.setAccessible(true);
		} catch (NoSuchMethodException ignored) { } 
	}
	
	private static final IntentFilter stateFilter;
	static { 
		stateFilter = new IntentFilter();
		stateFilter.addAction(AlarmState.decrypt(""));
		stateFilter.addAction(AlarmState.decrypt(""));
		stateFilter.addAction(AlarmState.decrypt(""));
		stateFilter.addAction(AlarmState.decrypt(""));
		stateFilter.addAction(AlarmState.decrypt(""));
		stateFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}
	
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent != null) {
				final String action = intent.getAction();
				if (action != null) { 
					// Only this action's extra is read; the hotspot flag becomes true only when it
					// equals 1, with 0 as the default when absent. Every non-null action can
					// trigger an update.
					if (action.equals(AlarmState.decrypt(""))) {
						int state = intent.getIntExtra(AlarmState.decrypt(""), 0);
						apEnabled = state == 1;
					}
					if (enabled) scheduleUpdate();
				}
			}
		}
	};
	
	private WifiStatusMonitor(Context context) {
		appContext = context;
		wifiManager = (WifiManager) context
				.getSystemService(AlarmState.decrypt(""));
		onAttach();
	}
	
	/**
	 * Synchronized so only one instance is built. The context from the first call is kept and
	 * later contexts are ignored, while isCreated becomes true on every call.
	 */
	public static final synchronized WifiStatusMonitor getInstance(Context context) {
		if (sInstance == null) sInstance = new WifiStatusMonitor(context);
		isCreated = true;
		return sInstance;
	}
	
	public static final boolean isInitialized() {
		return isCreated;
	}
	
	@Override
	protected final synchronized void onAttach() {
		// The base class's dirty flag keeps the receiver from being registered again while it is
		// set.
		if (!dirty) appContext.registerReceiver(stateReceiver, stateFilter);
		dirty = true;
	}

	private boolean isHotspotEnabled() {
		// A broadcast-reported hotspot takes precedence; otherwise the reflected method decides,
		// and false is returned if it is missing or its call throws.
		if (apEnabled) return true;
		if (primaryCheckMethod != null) {
			try {
				return (Boolean) primaryCheckMethod.invoke(wifiManager);
			} catch (Exception ignored) { }
		}
		return false;
	}
	
	@Override
	protected final synchronized void notifyListeners() {
		final boolean enabled = wifiManager.isWifiEnabled();
		
		// Get the signal strength level of the current connection.
		final WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int wifiLevel = -1;
		final SupplicantState state = wifiInfo.getSupplicantState();
		if (enabled) {
			try {
				// calculateSignalLevel with 45 levels returns 0 to 44, so adding 1 gives 1 to 45;
				// when Wi-Fi is off the level stays -1.
				wifiLevel = 1 + WifiManager
						.calculateSignalLevel(wifiInfo.getRssi(), 45);
			} catch(ArithmeticException e) { }
		}
		
		int rssiPercent = wifiLevel;
		
		// Round level and convert to a percent.
		if (rssiPercent != -1) {
			// Integer division happens before Math.round. For example, level 23 gives 2300/45 = 51
			// and level 45 gives 100, while -1 passes through unchanged.
			rssiPercent = Math.round((rssiPercent * 100) / 45);
		}
		
		// Map the supplicant state to an integer code.
		int supplicantState;
		// Each listed SupplicantState maps to a fixed code; any other state gets 11.
		if (state == SupplicantState.ASSOCIATED) 
			supplicantState = 0;
		else if (state == SupplicantState.ASSOCIATING) 
			supplicantState = 1;
		else if (state == SupplicantState.COMPLETED) 
			supplicantState = 2;
		else if (state == SupplicantState.DISCONNECTED) 
			supplicantState = 3;
		else if (state == SupplicantState.DORMANT) 
			supplicantState = 4;
		else if (state == SupplicantState.FOUR_WAY_HANDSHAKE) 
			supplicantState = 5;
		else if (state == SupplicantState.GROUP_HANDSHAKE) 
			supplicantState = 6;
		else if (state == SupplicantState.INACTIVE) 
			supplicantState = 8;
		else if (state == SupplicantState.INVALID) 
			supplicantState = 9;
		else if (state == SupplicantState.SCANNING) 
			supplicantState = 10;
		else 
			supplicantState = 11;
		
		// value is the base class field that super.notifyListeners delivers, so it must be set
		// before that call.
		value = new WifiState(rssiPercent, enabled, supplicantState, isHotspotEnabled());
		super.notifyListeners();
	}
	
	@Override
	public final synchronized void detach(Observers.Listener<WifiState> listener) {
		removeListener(listener);
		// The receiver is unregistered and super.detach is called only once no listeners remain.
		// The IllegalArgumentException that unregisterReceiver throws for a receiver that is not
		// registered is ignored.
		if (!listeners.isEmpty()) return;
		try { 
			appContext.unregisterReceiver(stateReceiver); 
		} catch(IllegalArgumentException ignored) { }
		super.detach(listener);
	}
	
}
