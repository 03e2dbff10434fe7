/*
 * Looks up the system status bar and navigation bar height dimensions once, in the static
 * initializer, and caches their pixel sizes. Resource names and the type come from decoded strings
 * passed through PrefsHelper.resolve and are looked up in the system package. getStatusBarHeight
 * returns the cached status bar height when it is positive. Otherwise it estimates a height from
 * the density bucket of the default display.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.taltelio.android.wp7bar.util.PrefsHelper;

/**
 * Utility methods for dealing with the Android status bar.
 */
public final class StatusBarUtils {
	
	public static final String TAG = StatusBarUtils.class.getSimpleName();
	
	public static final String packageName =
            StatusBarUtils.class.getPackage().getName();
	
	private static final String statusBarResourceName =
			PrefsHelper.resolve(StringDecoder.decode(""));
	
	private static final String dimenDefType =
			PrefsHelper.resolve(StringDecoder.decode(""));
	
	public static final String rotationServiceInterface =
			PrefsHelper.resolve(StringDecoder.decode(""));
	
	public static final String dimenTypeName =
			PrefsHelper.resolve(StringDecoder.decode(""));
	
	private static final String navBarResourceName =
			PrefsHelper.resolve(StringDecoder.decode(""));
	
	/**
	 * getIdentifier returns 0 when no such resource exists, and the static block treats 0 as
	 * unavailable.
	 */
	private static final int statusBarHeightId =
			Resources.getSystem().getIdentifier(
					statusBarResourceName,
					dimenDefType,
					AccessibilityWatcher.SYSTEM_PACKAGE);
	
	private static final int navBarHeightId =
			Resources.getSystem().getIdentifier(
					navBarResourceName,
					dimenDefType,
					AccessibilityWatcher.SYSTEM_PACKAGE);
	
	/**
	 * -1 means unknown. It stays -1 when the id is 0 or when getDimensionPixelSize throws
	 * NotFoundException.
	 */
	private static int statusBarHeightPx = -1;
	private static int navBarHeightPx = -1;
	
	static {
		if(statusBarHeightId != 0) {
			try {
				statusBarHeightPx = Resources.getSystem().
						getDimensionPixelSize(statusBarHeightId);
			} catch (Resources.NotFoundException e) {}
		}

		if(navBarHeightId != 0) {
			try {
				navBarHeightPx = Resources.getSystem().
						getDimensionPixelSize(navBarHeightId);
			} catch (Resources.NotFoundException e) {}
		}
	}
	
	public static final int getStatusBarHeight(Context context) {
		if(statusBarHeightPx > 0) { // It has a positive height.
			return statusBarHeightPx;
		}
		
		// It's invalid, it doesn't exist.
		final DisplayMetrics metrics = new DisplayMetrics();
		
		((WindowManager)context.getSystemService(
				StringDecoder.decode(""))).getDefaultDisplay().getMetrics(metrics);
		
		// The fallbacks are fixed pixel counts per density; for example, DENSITY_HIGH gives 38.
		// Any density not listed, such as XXHIGH, falls to the default of 25.
		switch(metrics.densityDpi) {
			case DisplayMetrics.DENSITY_LOW: return 19;
			
			case DisplayMetrics.DENSITY_MEDIUM: return 25;
			
			case DisplayMetrics.DENSITY_HIGH: return 38;
			
			case DisplayMetrics.DENSITY_XHIGH: return 50;
			
			// Default to medium height
			default: return 25;
		}
	}
	
}
// END CLASS StatusBarUtils
