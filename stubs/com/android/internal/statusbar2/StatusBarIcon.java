/*
 * Stand-in for the platform's internal status bar icon descriptor (the app
 * used a bundled copy of SystemUI's StatusBarIcon that the platform does not
 * ship): which package's drawable to show, at which level, with which count.
 */
package com.android.internal.statusbar2;

/** Describes a status bar icon: a drawable in a package, its level and number. */
public class StatusBarIcon {
	public final String iconPackage;
	public final int iconId;
	public final int iconLevel;
	public final int number;

	public StatusBarIcon(String iconPackage, int iconId, int iconLevel, int number) {
		this.iconPackage = iconPackage;
		this.iconId = iconId;
		this.iconLevel = iconLevel;
		this.number = number;
	}
}
