package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

public class CarrierStateMonitor
              extends Observers<CarrierState> {
	
	protected static String tag =
		CarrierStateMonitor.class.getSimpleName();
	
	private static boolean initialized = false;
	
	private final static IntentFilter filter =
		new IntentFilter(AlarmState.decrypt(""));
	
	/**
	 * Identifier of the system string used as the
	 * fallback operator name.
	 */
	private static final int systemOperatorNameId = 
			Resources.getSystem().getIdentifier(
					AlarmState.decrypt(""), 
					AlarmState.decrypt(""), 
					AlarmState.decrypt("")); 
	
	// Singleton instance.
	private static CarrierStateMonitor instance;
	
	
	// Static initialization.
	static {
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}
	
	private final Context appContext;
	
	/**
	 * The device's current operator name.
	 */
	private String operatorName;

	private final TelephonyManager telephony;
	
	private final BroadcastReceiver receiver =
			new BroadcastReceiver() {
				@Override public void onReceive(Context context, Intent intent) {
					
					final String action = intent.getAction();
					
					if(AlarmState.decrypt("")
							.equals(action)) {

						final boolean spn = intent.getBooleanExtra(
								AlarmState.decrypt(""), 
								false);
						
						final String spnName = intent.getStringExtra(
								AlarmState.decrypt(""));
						
						final boolean plmn = intent.getBooleanExtra(
								AlarmState.decrypt(""), 
								false);
						
						final String plmnName = intent.getStringExtra(
								AlarmState.decrypt(""));

						boolean wrote = false;
						
						final StringBuilder data = new StringBuilder();
						if (plmn && plmnName != null) { wrote = true; data.append(plmnName); }
						if (spn && spnName != null) {
							if (wrote) data.append('\n'); wrote = true; data.append(spnName);
						}

						// Checks to determine the operator name.
						if(wrote) {
							operatorName = data.toString();
						} else {
							try {
								operatorName = Resources.getSystem()
			                  .getString(systemOperatorNameId);
							} catch(final Resources.NotFoundException e) {
									/* No system resource found.
									 * We'll just use the default
									 * operator name. */
								operatorName = telephony.getNetworkOperatorName();
							}
						}
						
						if (operatorName == null) {
							operatorName = telephony.getNetworkOperatorName();
						}
					}
					
					if (enabled)
						scheduleUpdate();
				}
			};
	
	/**
	 * Default singleton constructor for
	 * the CarrierStateMonitor class.
	 * @param context a context whose application
	 * context shall be retained. 
	 */
	private CarrierStateMonitor(Context context) {
		this.appContext = context.getApplicationContext();
		this.telephony = (TelephonyManager) 
			context.getSystemService(AlarmState.decrypt(""));
		
		onAttach();
		scheduleUpdate();
	}
	
	/**
	 * As this class creates broadcast receivers, the instance
	 * of this singleton must be acquired. Only the
	 * application context of the context passed to it
	 * is retained.
	 * @param context A context whose application context will
	 * be used to start the monitor.
	 * @return the single instance of CarrierStateMonitor.
	 */ 
	public synchronized final static CarrierStateMonitor
		getInstance(Context context) {
		
		if (instance == null) {
			instance = new CarrierStateMonitor(context);
		}
		initialized = true;
		return instance;
	}
	
	@Override
	protected final synchronized void onAttach() {
		
		if (!dirty)
			appContext.registerReceiver(receiver, filter);
		dirty = true;
	}
	
	@Override
	public final synchronized void detach(final Listener<CarrierState> listener) {
		removeListener(listener);
		if (!listeners.isEmpty()) return;
		try {
			appContext.unregisterReceiver(receiver);
		} catch (final IllegalArgumentException e) { }
		
		super.detach(listener);
	}
	
	@Override
	protected final void notifyListeners() {
		value = new CarrierState(operatorName);
		super.notifyListeners();
	}
}
