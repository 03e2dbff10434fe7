/*
 * Restarts the app by asking the package manager for the launch intent of this app's own package
 * and starting it from the application context. The flags clear the activities above that launch
 * activity and allow it to start outside an existing activity. The constructor records a prefixed
 * package name, two screen-size flags and one system-feature flag when the object is created.
 * restartApp reads none of these fields.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * Restarts the application by launching its launch activity.
 */
public final class AppRestarter {
	
	public static final String TAG = AppRestarter.class.getSimpleName();
	
	public static final String packageName =
            AppRestarter.class.getPackage().getName();
	
	public static final String prefixedPackageName =
			packageName + StringDecoder.decode("");
	
	private final Context appContext;
	
	private final String appPackageName;
	
	private final String prefixedName;
	
	private final boolean isXLarge;
	
	private final boolean isLarge;
	
	private final boolean hasFeature;
	
	private boolean wasLaunched = false;
	
	/**
	 * The package name is passed in on its own here; the public constructor supplies
	 * context.getPackageName().
	 */
	private AppRestarter(Context context, String pPackageName) {
		appContext = context.getApplicationContext();
		
		appPackageName = pPackageName;
		prefixedName = pPackageName + StringDecoder.decode("");
		
		isXLarge = isScreenSize(
				Configuration.SCREENLAYOUT_SIZE_XLARGE);
		
		isLarge = isScreenSize(
				Configuration.SCREENLAYOUT_SIZE_LARGE);
		
		hasFeature = appContext.getPackageManager().
				hasSystemFeature(StringDecoder.decode(""));
	}
	
	public AppRestarter(Context context) {
		this(context.getApplicationContext(),
				context.getPackageName());
	}
	
	/**
	 * Masks screenLayout with SCREENLAYOUT_SIZE_MASK and compares for an exact match, so a LARGE
	 * screen gives false when asked about XLARGE; any Throwable also gives false.
	 */
	private boolean isScreenSize(int size) {
		final Resources appResources = appContext.getResources();
		final Configuration deviceConfig = appResources.getConfiguration();
		
		try {
			final int smallestScreen = deviceConfig.screenLayout &
					Configuration.SCREENLAYOUT_SIZE_MASK;

			return (smallestScreen == size);
		} catch (Throwable t) {
			return false;
		}
	}

	public final void restartApp() {
        // Precondition: the package must declare a launchable activity, because the returned
        // intent is used without a null check.
        Intent i = appContext.getPackageManager()
        	.getLaunchIntentForPackage(appContext.getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // NEW_TASK is required because the start comes from an application context rather than an
        // Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appContext.startActivity(i);
    }
	
}
// END CLASS AppRestarter
