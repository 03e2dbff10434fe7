/*
 * Carries one wifi reading in four final fields, set once in the constructor. Unlike LocationState
 * it has no equals, so two readings with the same values compare by identity.
 */
package com.taltelio.android.wp7ui.statusbar;

/**
 * Holds the wifi state as read by the {@link WifiStatusMonitor}: the signal
 * level in percent (-1 when unknown), whether wifi is on, the supplicant
 * state code and whether the hotspot is on.
 */
public final class WifiState {

	private final int level;
	private final boolean enabled;
	/**
	 * The supplicant state code is kept as given, with no mapping.
	 */
	private final int state;
	private final boolean arcMode;

	public WifiState(final int level, final boolean enabled, final int state, final boolean arcMode) {
		this.level = level;
		this.enabled = enabled;
		this.state = state;
		this.arcMode = arcMode;
	}

	public final int getLevel() {
		return level;
	}

	/** @return whether wifi is enabled. */
	public final boolean isEnabled() {
		return enabled;
	}

	public final int getState() {
		return state;
	}

	/** @return whether the hotspot is on. */
	public final boolean isArcMode() {
		return arcMode;
	}

}
