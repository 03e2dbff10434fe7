/*
 * Holds the fallback service names that ExtendedServiceBridge tries in order when its earlier
 * lookups return null.
 */
package com.taltelio.android.wp7ui.statusbar;

public final class StatusLabels {

	public static final String[] labels = new String[] { 
		AlarmState.decrypt(""),
		AlarmState.decrypt(""),
		AlarmState.decrypt(""),
		AlarmState.decrypt(""),
		AlarmState.decrypt(""),
		AlarmState.decrypt("") };
	
}
