package com.taltelio.android.wp7ui.statusbar;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class BluetoothStatus extends Observers<BluetoothState> {
	protected static String TAG = BluetoothStatus.class.getSimpleName();
	
	// Singleton pattern
	private static BluetoothStatus instance;
	private static boolean initialized = false;
	
	// Bluetooth variables
	private boolean bluetoothEnabled = false;
	private boolean connected = false;
	private boolean audioActive = false;
	private boolean inCall = false;
	
	// BT state
	private int headsetState;
	private int scoState;

	// Static intent filter
	private static final IntentFilter intentFilter = new IntentFilter();
	
	// static initializer block to initialize static IntentFilter
	static {
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		
		// BluetoothStatus should have high priority
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}
	
	// Simple BluetoothAdapter and AudioManager references
	private final BluetoothAdapter bluetoothAdapter;
	private final AudioManager audioManager;
	
	/**
	 * BroadcastReceiver class to monitor system state.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (action.equals(AlarmState.decrypt(""))) {
				final int state = intent.getIntExtra(
						AlarmState.decrypt(""),
						Integer.MIN_VALUE);
				bluetoothEnabled = (state == BluetoothAdapter.STATE_ON);
			} else if(action.equals(AlarmState.decrypt(""))) {
				scoState = intent.getIntExtra(
						AlarmState.decrypt(""),
						Integer.MIN_VALUE);
			} else if(action.equals(AlarmState.decrypt(""))){
				inCall = isInCall();
			} else if(action.equals(AlarmState.decrypt(""))) {
				headsetState = intent.getIntExtra(
						AlarmState.decrypt(""), 0);
			} else if(action.equals(AlarmState.decrypt(""))) {
				connected = true;
			} else if(action.equals(AlarmState.decrypt(""))) {
				connected = false;
			}
			
			// Re-evaluate the audio Bluetooth state
			audioActive = scoState == 2 || 
					inCall || headsetState == 2 || 
					audioManager.isBluetoothA2dpOn();
			
			// If audio is active, BT is definitely connected
			if(audioActive) connected = true;
			
			// Update the Bluetooth status.
			if(enabled) scheduleUpdate();
		}
	};
	
	private final Context appContext;
	
	/**
	 * Main private constructor for BluetoothStatus singleton class.
	 * @param c: Context of the caller.
	 */
	private BluetoothStatus(final Context c) {
		appContext = c.getApplicationContext();
		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		audioManager = (AudioManager)c.getSystemService(AlarmState.decrypt(""));
		
		// Registers the state receiver.
		onAttach();
		
		scheduleUpdate();
	}
	
	/**
	 * Static getter method for the BluetoothStatus singleton.
	 * @param c: Context of the caller. Application context preferred.
	 * @return BluetoothStatus singleton.
	 */
	public final static synchronized BluetoothStatus getInstance(
			final Context c) {
		if(instance == null) {
			instance = new BluetoothStatus(c);
		}
		
		initialized = true;
		
		return instance;
	}
	
	public final static boolean isInitialized() {
		return initialized;
	}
	
	@Override
	protected final synchronized void onAttach() {
		// Ensure the receiver is only registered once
		if(!dirty) appContext.registerReceiver(stateReceiver, intentFilter);
		dirty = true;
	}

	@Override
	protected final void notifyListeners() {
		bluetoothEnabled = bluetoothAdapter==null?false:bluetoothAdapter.isEnabled();
			
		if(bluetoothAdapter==null) {
			connected = false;
			audioActive = false;
		}
			
		value = new BluetoothState(bluetoothEnabled, connected, audioActive);
		super.notifyListeners();
	}

	@Override
	public final synchronized void detach(final Listener<BluetoothState> l) {
		removeListener(l);
		if (!listeners.isEmpty()) return;
		try {
			appContext.unregisterReceiver(stateReceiver);
		} catch(IllegalArgumentException e) {
			// Ignore
		}
		
		super.detach(l);
	}
	
	// Queries the call state through reflection; any failure counts as not in a call.
	private final boolean isInCall() {
		try {
			Class<?> c = Class.forName(
					AlarmState.decrypt(""), 
					true,ClassLoader.getSystemClassLoader());
			if(c == null)
				return false;
			
			Constructor<?> constructor = 
					c.getConstructor(Context.class);
			if(constructor == null)
				return false;
			
			constructor.setAccessible(true);
			Object phoneService = constructor.newInstance(appContext);
			if(phoneService == null)
				return false;
			
			Method method = c.getDeclaredMethod(
					AlarmState.decrypt(""));
			if(method!=null) {
				method.setAccessible(true);
				Object telephonyInfo = method.invoke(phoneService);
				if(telephonyInfo == null)
					return false;
				method = telephonyInfo.getClass()
				.getDeclaredMethod(AlarmState.decrypt(""));
				if(method == null)
					return false;
				
				return ((Integer) method.invoke(telephonyInfo)).intValue()!=0;
			}
		} catch (Throwable e) { }
		
		return false;
	}
}
