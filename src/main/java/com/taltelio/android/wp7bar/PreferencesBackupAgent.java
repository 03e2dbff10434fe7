/*
 * Registers one SharedPreferencesBackupHelper with the Android backup system, so the preferences
 * file named from the package name is backed up and restored.
 */
package com.taltelio.android.wp7bar;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public final class PreferencesBackupAgent extends BackupAgentHelper {
	@Override
	public final void onCreate() {
		final String prefKey = getPackageName() + AppSingleton.decryptString("");
		addHelper(AppSingleton.decryptString(""), new SharedPreferencesBackupHelper(this, prefKey));
	}
}
