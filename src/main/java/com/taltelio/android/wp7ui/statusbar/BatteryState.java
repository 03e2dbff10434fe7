/*
 * Carries one battery reading in two final fields, a level and a charging flag, set once in the
 * constructor and read by the battery views.
 */
package com.taltelio.android.wp7ui.statusbar;

/**
 * Holds the state of the battery as read by the {@link BatteryMonitor}.
 */
public final class BatteryState {

	private final int level;
	private final boolean charging;

	public BatteryState(final int level, final boolean charging, final boolean plugged) {
		this.level = level;
		this.charging = charging;
	}

	/** @return the charge level in percent. */
	public final int getLevel() {
		return level;
	}

	public final boolean isCharging() {
		return charging;
	}

}
