/*
 * Carries one bluetooth reading in three final fields, set once in the constructor: whether
 * bluetooth is on, whether a device is connected and whether audio is routed to it.
 */
package com.taltelio.android.wp7ui.statusbar;

/**
 * Holds the state of bluetooth as read by the {@link BluetoothStatus}.
 */
public final class BluetoothState {

	private final boolean enabled;
	private final boolean connected;
	private final boolean audioActive;

	public BluetoothState(final boolean enabled, final boolean connected, final boolean audioActive) {
		this.enabled = enabled;
		this.connected = connected;
		this.audioActive = audioActive;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final boolean isConnected() {
		return connected;
	}

	public final boolean isAudioActive() {
		return audioActive;
	}

}
