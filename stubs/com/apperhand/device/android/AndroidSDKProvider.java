/*
 * Stand-in for the ad SDK's service (com.apperhand.device.android.AndroidSDKProvider).
 * Ad services are not rebuilt: this is a plain Service that starts and serves no ads.
 */
package com.apperhand.device.android;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The ad SDK's background service: starts, binds nothing, shows nothing. */
public class AndroidSDKProvider extends Service {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}
}
