/*
 * Starts BillingService with the kind of intent BillingReceiver forwards and checks
 * PurchaseVerifier's nonce handling. The service stops itself when the intent has no data; given
 * data, it fails with a RuntimeException caused by NoSuchAlgorithmException. The verifier returns
 * null for null, unparseable or unknown-nonce data, and accepts a nonce from generateNonce only
 * once.
 */
package com.taltelio.android.wp7bar.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.NoSuchAlgorithmException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import android.content.Intent;

/** BillingService with the message BillingReceiver forwards, and PurchaseVerifier's rules that run here. */
@RunWith(RobolectricTestRunner.class)
public class ReceiversBillingTest {

	/** The intent BillingReceiver builds: its action and extra names are hidden (""). */
	private static ServiceController<BillingService> forwarded(final String data) {
		// The service is created but not started; each caller runs startCommand with its own start
		// id.
		return Robolectric.buildService(BillingService.class, new Intent("").putExtra("", data)).create();
	}

	@Test
	public void serviceHandsSignedDataToTheVerifier() {
		ServiceController<BillingService> empty = forwarded(null);
		empty.startCommand(0, 1);
		assertTrue(Shadows.shadowOf(empty.get()).isStoppedBySelf());

		// Data and signature share the hidden extra name; the signature's key
		// algorithm is hidden too, so verifying stops (PurchaseVerifier 176).
		RuntimeException stop = assertThrows(RuntimeException.class, () -> forwarded("{}").startCommand(0, 2));
		assertTrue(stop.getCause() instanceof NoSuchAlgorithmException);
	}

	@Test
	public void verifierAcceptsOnlyItsOwnNonceOnce() {
		assertNull(PurchaseVerifier.parsePurchases(null, ""));
		assertNull(PurchaseVerifier.parsePurchases("not json", ""));

		long nonce = PurchaseVerifier.generateNonce();
		// nonce + 1 was never issued by generateNonce, so the data is rejected.
		assertNull(PurchaseVerifier.parsePurchases("{\"\":" + (nonce + 1) + "}", ""));
		// Without a signature the data is read unverified; the nonce is used up.
		assertEquals(0, PurchaseVerifier.parsePurchases("{\"\":" + nonce + "}", "").size());
		// The same nonce is refused the second time because the accepted call above used it up.
		assertNull(PurchaseVerifier.parsePurchases("{\"\":" + nonce + "}", ""));
	}
}
