/*
 * Sends the boot, package and billing broadcasts the manifest declares and checks that each
 * resolves to exactly one receiver of the expected class. After delivery no service has started
 * and the accent colour is unchanged, so none of the receivers acted. A second test calls
 * AccentReceiver directly: a colour outside the palette is ignored, and a palette colour becomes
 * both the theme accent and the stored background colour.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;

import com.taltelio.android.wp7bar.billing.BillingReceiver;

/**
 * The broadcasts Android and the market send reach the manifest's receivers. Each
 * receiver compares the action with a hidden string (""), which no delivered
 * broadcast carries, so none goes further (BootReceiver 27/40/48/57,
 * BillingReceiver 19/34/45).
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversBroadcastTest {

	@Test
	public void broadcastsReachTheirReceiversAndStopAtTheHiddenAction() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowApplication shadow = Shadows.shadowOf(app);
		// Drains services queued during application start so that the final null check sees only
		// what these broadcasts start.
		while (shadow.getNextStartedService() != null) { }
		AppSettings settings = AppSettings.getInstance(app);
		// Auto-start is switched on so that the empty service queue at the end is not explained by
		// that setting being off.
		settings.setAutoStart(true);
		int accent = theme.Theme.getAccentColor();

		Object[][] deliveries = {
			{ new Intent(Intent.ACTION_BOOT_COMPLETED), BootReceiver.class },
			{ new Intent(Intent.ACTION_MY_PACKAGE_REPLACED), BootReceiver.class },
			{ new Intent(Intent.ACTION_EXTERNAL_APPLICATIONS_AVAILABLE), BootReceiver.class },
			{ new Intent("com.android.vending.billing.IN_APP_NOTIFY"), BillingReceiver.class },
			{ new Intent("com.android.vending.billing.RESPONSE_CODE"), BillingReceiver.class },
			{ new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED"), BillingReceiver.class },
		};
		for (Object[] delivery : deliveries) {
			Intent intent = (Intent) delivery[0];
			List<BroadcastReceiver> receivers = shadow.getReceiversForIntent(intent);
			// The action is the assertion message, so a failing row names its broadcast; a count
			// other than 1 means the filter is missing or declared twice.
			assertEquals(intent.getAction(), 1, receivers.size());
			assertEquals(delivery[1], receivers.get(0).getClass());
			app.sendBroadcast(intent);
			// Idling the main looper runs the queued delivery before the next row and before the
			// final checks.
			ShadowLooper.idleMainLooper();
		}
		assertNull(shadow.getNextStartedService());
		assertEquals(accent, theme.Theme.getAccentColor());
	}

	/**
	 * Another app names the receiver and sends its colour under the same hidden action and extra
	 * ("") the code reads, while no screen has loaded the palette.
	 */
	@Test
	public void accentFromAnotherAppIsAppliedWhenThePaletteHoldsIt() {
		Application app = RuntimeEnvironment.getApplication();
		AppSettings settings = AppSettings.getInstance(app);
		// before is captured so the first delivery can be shown to leave the accent untouched.
		int red = 0xFFE51400, before = theme.Theme.getAccentColor();

		new AccentReceiver().onReceive(app, new Intent("").putExtra("", 0xFF123456));
		assertEquals(before, theme.Theme.getAccentColor());

		new AccentReceiver().onReceive(app, new Intent("").putExtra("", red));
		assertEquals(red, theme.Theme.getAccentColor());
		// Applying a palette colour also writes it to the stored background colour, not only to
		// the in-memory theme.
		assertEquals(red, settings.getBackgroundColor());
	}
}
