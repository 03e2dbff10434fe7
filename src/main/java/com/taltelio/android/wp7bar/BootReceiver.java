/*
 * Broadcast receiver that decides whether an incoming action should enable and start
 * AccessibleBarService. It tries four conditions in order and returns after the first one that
 * starts the service, so a broadcast starts it at most once. Actions are compared with strings
 * from StringCipher.decode.
 */
package com.taltelio.android.wp7bar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.taltelio.android.wp7barfree.AccessibleBarService;

public final class BootReceiver extends BroadcastReceiver {
	
	public static final String SIMPLE_NAME = BootReceiver.class.getSimpleName();
	public static final String PACKAGE_NAME = BootReceiver.class.getPackage().getName();

	@Override
	public final void onReceive(final Context context, final Intent intent) {
		if(intent == null) return;
		final String action = intent.getAction();
		if(action == null) return;
		
		final AppSettings appSettings = AppSettings.getInstance(context.getApplicationContext());
		
		try {
			// Needs API 8 or later, the app installed on external storage, auto-start on and
			// accessibility off; any exception skips to the next check.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO && action.equals(StringCipher.decode(""))) {
				final PackageManager pm = context.getPackageManager();
				final ApplicationInfo ai = pm.getPackageInfo(context.getPackageName(), 0).applicationInfo;
				if ((ai.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE
				    && appSettings.isAutoStart() && !appSettings.isAccessibilityEnabled()) {
					AccessibleBarService.enableAndStartBarService(context.getApplicationContext());
					return;
				}
			}
		} catch (Throwable t) {}
		
		// Matches only when the intent's data URI text contains this app's package name.
		final Uri data = intent.getData();
		if (data != null && data.toString() != null &&
				action.equals(StringCipher.decode("")) &&
				data.toString().contains(context.getPackageName())) {
			AccessibleBarService.enableAndStartBarService(context.getApplicationContext());
			return;
		}
		
		try {
			// Needs API 12 or later and checks no settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 &&
					action.equals(StringCipher.decode(""))) {
				AccessibleBarService.enableAndStartBarService(context.getApplicationContext());
				return;
			}
		} catch (Throwable t) {
		}
		
		if (appSettings.isAutoStart()
				&& action.equals(StringCipher.decode(""))
				&& !appSettings.isAccessibilityEnabled()) {
			AccessibleBarService.enableAndStartBarService(context.getApplicationContext());
			return;
		}
	}
}
