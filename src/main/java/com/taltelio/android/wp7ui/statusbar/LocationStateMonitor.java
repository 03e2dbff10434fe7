/*
 * Tracks whether location is currently available and reports it to listeners as a LocationState.
 * The singleton from getInstance calls onAttach, which registers a broadcast receiver and a GPS
 * status listener on the application context. Broadcasts and GPS status events each update
 * locationEnabled and then call scheduleUpdate when enabled or notifyEnabled is set.
 * notifyListeners wraps the flag in a LocationState and forwards it only when it differs from the
 * stored value. attach seeds that value with a fresh provider query and notifies at once, and
 * detach tears both registrations down once the last listener is gone.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

public class LocationStateMonitor 
			extends Observers<LocationState> {
	
	protected static String tag = 
		LocationStateMonitor.class.getSimpleName();
	
	private static boolean initialized = false;
	
	private final static IntentFilter filter = 
		new IntentFilter();
	
	// Singleton instance.
	private static LocationStateMonitor instance;
	
	// Static initialization.
	static {
		filter.addAction(AlarmState.decrypt(""));
		filter.addAction(AlarmState.decrypt(""));
		filter.addAction(AlarmState.decrypt(""));
	}
	
	private final Context appContext;
	
	/**
	 * notifyEnabled starts true so that the first change is scheduled even while enabled is false;
	 * notifyListeners clears it after the first delivered change.
	 */
	private boolean notifyEnabled = true,
	gpsListenerRegistered = false,
	gpsFixRecent = false;
	
	/**
	 * Elapsed-realtime milliseconds of the last fix, which the satellite-status handler compares
	 * against the current time.
	 */
	private long lastFixTime;
	
	private boolean locationEnabled;
	
	private Location lastLocation;
	
	private LocationManager locationManager;
	
	private final BroadcastReceiver receiver = 
		new BroadcastReceiver() {
		
		@Override public void onReceive(Context context, Intent intent) {
			
			if (intent != null) {
				
				final String serviceAction = 
					intent.getAction();
				
				if (AlarmState.decrypt("")
						.equals(serviceAction) || 
						AlarmState.decrypt("")
						.equals(serviceAction) || 
						AlarmState.decrypt("")
						.equals(serviceAction)) { 
				
					// When the broadcast carries the extra, its value is used, defaulting to true;
					// otherwise the location manager is asked directly.
					if (intent.hasExtra(
							AlarmState.decrypt("")))
						locationEnabled = intent.getBooleanExtra(
								AlarmState.decrypt(""), true);
					else queryProviderEnabled();
						
					// This condition reduces to enabled or notifyEnabled.
					if (enabled || 
							(!enabled && notifyEnabled))
						scheduleUpdate();
					
				}
			}
		}
	};
	
	private final LocationListener locationListener = 
		new LocationListener() {
		
		@Override public void onLocationChanged(Location location) {
			lastFixTime = SystemClock.elapsedRealtime();
			lastLocation = location;
		}

		@Override public void onProviderDisabled(String provider) {  }
		@Override public void onProviderEnabled(String provider) {  }

		@Override public void onStatusChanged(String provider, 
				int status, Bundle extras) {
			
			final LocationProvider locationProvider = 
				locationManager
					.getProvider(provider);
			
			// Only fine-accuracy providers take the flag from the extras, and the switch below can
			// still override it.
			final boolean isFine = locationProvider
				.getAccuracy() 
				==
				Criteria.ACCURACY_FINE;
			
			if (isFine)
				locationEnabled = 
					extras.getBoolean(
							AlarmState.decrypt(""));
			
			// OUT_OF_SERVICE forces the flag off and AVAILABLE forces it on; any other status
			// keeps the value set above.
			switch (status) {
			case LocationProvider.OUT_OF_SERVICE:
				locationEnabled = false;
				break;
			case LocationProvider.AVAILABLE:
				locationEnabled = true;
				break;
			}
			
			if (enabled || 
					(!enabled && notifyEnabled))
				scheduleUpdate();
		}
	};
	
	private final GpsStatus.Listener gpsStatusListener = 
		new GpsStatus.Listener() {
		
		@Override public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				locationEnabled = true;
				break;
			case GpsStatus.GPS_EVENT_STOPPED: // Off.
				locationEnabled = false;
				gpsFixRecent = false;
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX: // On.
				locationEnabled = true;
				gpsFixRecent = false;
				break;
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: // Receiving.
				locationEnabled = true;
				// Example: on API 14 or later the window is 10000 ms, so a last fix at 50000 and
				// now 58000 gives 8000, which is recent. On older versions the 3000 ms window
				// makes the same fix stale.
				gpsFixRecent = (SystemClock.elapsedRealtime() - lastFixTime < (Build.VERSION.SDK_INT >= 
					Build.VERSION_CODES.ICE_CREAM_SANDWICH ? 10000 : 3000));
				break;
			}
			
			if (enabled || 
					(!enabled && notifyEnabled))
				scheduleUpdate();
		}
	};
	
	
	private LocationStateMonitor(Context context) {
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
	 * @return the single instance of LocationStateMonitor.
	 */ 
	public synchronized final static LocationStateMonitor 
			getInstance(Context context) {
		
		if (instance == null) {
			instance = new LocationStateMonitor(context);
		}
		
		initialized = true;
		return instance;
	}
	
	public final static boolean isInitialized() {
		return initialized;
	}
	
	
	@Override
	protected final synchronized void onAttach() {
		
		// dirty guards the registration, so repeated onAttach calls register only once.
		if (!dirty) {
			appContext.registerReceiver(receiver, filter);
			locationManager = (LocationManager) appContext
				.getSystemService(AlarmState.decrypt(""));
		
			// The flag is set whether or not the call threw, so detach still attempts removal
			// inside its own catch.
			if (!gpsListenerRegistered) {
			  try {
		      locationManager.addGpsStatusListener(gpsStatusListener);
		    }
		    catch (final IllegalArgumentException e) { }
		    catch (final Throwable e) { }
		    
				gpsListenerRegistered = true;
			}
		}
		
		dirty = true;
	}
	
	@Override	
	protected final synchronized void notifyListeners() {
		// Notify listeners only if the state has changed.
		final LocationState newState =
			new LocationState(locationEnabled);
		
		// While value is null nothing is sent; the first report always comes from attach, which
		// seeds value.
		if (value != null && 
				!newState.equals(value)) {
			value = newState;
			super.notifyListeners();
	
			if (this != null)
				notifyEnabled = false;
		}
	}
	
	@Override
	public final synchronized void attach(final Listener<LocationState> listener) {
		// The new listener is added first, then the state is queried and pushed through the
		// superclass directly. This bypasses the change check, so the listener receives the
		// current state even when it is unchanged.
		super.attach(listener);
		queryProviderEnabled();
		value = new LocationState(locationEnabled);
		super.notifyListeners();
	}
	
	/**
	 * IllegalArgumentException counts as disabled; any other Throwable leaves the previous value
	 * in place.
	 */
	private final void queryProviderEnabled() {
	  try {
  		locationEnabled = locationManager
  			.isProviderEnabled(AlarmState
  					.decrypt(""));
	  }
	  catch (final IllegalArgumentException e) {
	    locationEnabled = false;
	  }
	  catch (final Throwable e) { }
	}
	
	@Override
	public final void detach(final Listener<LocationState> listener) {
		removeListener(listener);
		// Teardown happens only when no listeners remain.
		if (!listeners.isEmpty()) return;
		try {
		  if (locationManager != null && gpsListenerRegistered)
		    locationManager.removeGpsStatusListener(gpsStatusListener);
		}
		catch (final Throwable e) { }
		
		try {
			appContext.unregisterReceiver(receiver);
		}
		catch (final IllegalArgumentException e) { }
		
		// Cleared so that a later onAttach can register the GPS listener again.
		gpsListenerRegistered = false;
		
		super.detach(listener);
	}
}
