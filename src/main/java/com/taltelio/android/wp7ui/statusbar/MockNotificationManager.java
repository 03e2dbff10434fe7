/*
 * Stand-in for the system's notification manager service (hidden
 * android.app.INotificationManager). SignalStrengthProbe puts it in the place
 * of the real service seen by a hidden system class; it posts nothing.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.app.INotificationManager;

/**
 * Adds nothing to INotificationManager.Default, whose generated methods do nothing and return
 * zero, false or null.
 */
public final class MockNotificationManager extends INotificationManager.Default {
}
