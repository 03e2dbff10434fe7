/*
 * Carries one location on/off reading in a final field. equals and hashCode depend only on that
 * flag.
 */
package com.taltelio.android.wp7ui.statusbar;

/**
 * Holds whether location is on, as read by the {@link LocationStateMonitor}.
 * Equal by value: the monitor notifies only when the state changes.
 */
public final class LocationState {

	private final boolean enabled;

	public LocationState(final boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	@Override
	public final int hashCode() {
		return enabled ? 1 : 0;
	}

	@Override
	public final boolean equals(final Object object) {
		// Two states are equal exactly when their flags match; any other type, and null, is
		// unequal.
		return object instanceof LocationState
				&& ((LocationState) object).enabled == enabled;
	}

}
