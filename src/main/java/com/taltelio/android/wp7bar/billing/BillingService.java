/*
 * Handles one start intent per call: it dispatches on the intent's action, then stops itself for
 * that start id and asks not to be restarted. It offers no binding.
 */
package com.taltelio.android.wp7bar.billing;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.vending.billing.MarketBillingService;

/**
 * Handles the market's billing messages that {@link BillingReceiver} forwards:
 * a purchase-state change hands its signed data and signature to
 * {@link PurchaseVerifier}; a notification asks the market for the purchase
 * information under a new nonce; a response code needs nothing more.
 */
public class BillingService extends Service {

	@Override
	public IBinder onBind(final Intent intent) {
		// Null binder: the service is only started, never bound.
		return null;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent skips the dispatch but still reaches stopSelf.
		if (intent != null) {
			final String action = intent.getAction();
			if (BillingReceiver.decrypt("").equals(action)) {
				PurchaseVerifier.parsePurchases(
						intent.getStringExtra(BillingReceiver.decrypt("")),
						intent.getStringExtra(BillingReceiver.decrypt("")));
			} else if (BillingReceiver.decrypt("").equals(action)) {
				// Each request carries a nonce generated fresh by PurchaseVerifier, and the one
				// notification id from the intent.
				MarketBillingService.requestPurchaseInformation(this,
						PurchaseVerifier.generateNonce(),
						new String[] {intent.getStringExtra(BillingReceiver.decrypt(""))});
			}
		}
		// stopSelf(startId) stops the service only if no later start has arrived, so a message
		// that came in while this one ran is still handled.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
