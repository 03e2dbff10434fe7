/*
 * Holds the billing constants. PurchaseState turns the market's numeric purchase state into an
 * enum.
 */
package com.taltelio.android.wp7bar.billing;

/**
 * Constants of the market's billing messages.
 */
public final class BillingConstants {

	private BillingConstants() {}

	/**
	 * A purchase's state, as the market gives it by index in the purchase data.
	 */
	public enum PurchaseState {
		PURCHASED,
		DEFAULT;

		/** The state at {@code index}, or {@link #DEFAULT} for an index not listed here. */
		public static PurchaseState fromIndex(final int index) {
			final PurchaseState[] states = values();
			// Index 0 gives PURCHASED. Index 1, any negative index and any larger index give
			// DEFAULT, so an unknown state never throws.
			return index >= 0 && index < states.length ? states[index] : DEFAULT;
		}
	}
}
