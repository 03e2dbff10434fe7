/*
 * Stand-in for the Android Market's in-app billing service, which no longer
 * exists. Billing services are not rebuilt: this market holds no purchase for
 * anyone, so it answers every request unpaid.
 */
package com.android.vending.billing;

import android.content.Context;

/** The market the app asks about its purchases. */
public final class MarketBillingService {

	private MarketBillingService() {}

	/**
	 * Asks for the purchase information behind the market's notifications. The
	 * market answers with a purchase-state broadcast for what was bought; nothing
	 * was bought here, so it sends none.
	 *
	 * @return whether a purchase will be reported: never.
	 */
	public static boolean requestPurchaseInformation(final Context context, final long nonce, final String[] notifyIds) {
		return false;
	}
}
