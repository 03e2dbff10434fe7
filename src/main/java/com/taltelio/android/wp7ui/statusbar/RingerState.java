/*
 * Carries one ringer mode in a final field, set once in the constructor and returned as given.
 */
package com.taltelio.android.wp7ui.statusbar;

/**
 * Holds the ringer mode (AudioManager.RINGER_MODE_*) as read by the {@link RingerStateMonitor}.
 */
public final class RingerState {

	private final int ringerMode;

	public RingerState(final int ringerMode) {
		this.ringerMode = ringerMode;
	}

	public final int getRingerMode() {
		return ringerMode;
	}

}
