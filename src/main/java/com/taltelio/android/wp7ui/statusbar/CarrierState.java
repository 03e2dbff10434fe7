/*
 * Carries one carrier name in a final field, set once in the constructor and returned as given.
 */
package com.taltelio.android.wp7ui.statusbar;

/**
 * Holds the carrier name as read by the {@link CarrierStateMonitor}.
 */
public final class CarrierState {

	private final String carrier;

	public CarrierState(final String carrier) {
		this.carrier = carrier;
	}

	public final String getCarrier() {
		return carrier;
	}

}
