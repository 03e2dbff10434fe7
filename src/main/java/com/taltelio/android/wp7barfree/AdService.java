/*
 * Service whose onCreate only defers to AndroidSDKProvider.
 */
package com.taltelio.android.wp7barfree;

import com.apperhand.device.android.AndroidSDKProvider;

public final class AdService extends AndroidSDKProvider {

	@Override
	public final void onCreate() {
		super.onCreate();
	}
}
