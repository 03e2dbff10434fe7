/*
 * Static helpers: one reads an integer secure setting and reports whether it equals 1, the other
 * maps a raw signal value to a level from 0 to 4.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.provider.Settings;

public final class StatusBarUtils {

	/**
	 * Cleared the first time the setting is missing, after which every read returns 0 without
	 * querying the resolver again.
	 */
	private static boolean settingAvailable = true;
	
	private static int readSecureSetting(Context context) {
		int value = 0;
		if (settingAvailable) {
			try {
				value = Settings.Secure.getInt(
					context.getContentResolver(),
					AlarmState.decrypt(""));
			} catch (Settings.SettingNotFoundException e) {
				settingAvailable = false;
			}
		}
		return value;
	}
	
	public static final boolean isSettingEnabled(Context context) {
		return 1 == readSecureSetting(context);
	}

	public static final int getSignalLevel(int rssi) {
		// The input is divided by 100 before banding. For example, -8500 gives -85, which falls in
		// [-93,-80) and returns 1, and any quotient above 0 returns 0.
		int level = rssi / 100;
		if (level < -93) {
			return 0;
		} else if (level >= -93 && level < -80) {
			return 1;
		} else if (level >= -80 && level < -70) {
			return 2;
		} else if (level >= -70 && level < -60) {
			return 3;
		} else if (-60 <= level && level <= 0) {
			return 4;
		} else {
			return 0;
		}
	}
	
}
