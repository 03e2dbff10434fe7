/*
 * Stand-in for the system's status bar service (hidden
 * com.android.internal.statusbar.IStatusBarService). SignalStrengthProbe puts
 * it in the place of the real service seen by a hidden system class; it shows
 * and changes nothing.
 */
package com.taltelio.android.wp7ui.statusbar;

import com.android.internal.statusbar.IStatusBarService;

/**
 * Adds nothing to IStatusBarService.Default, whose generated methods do nothing and return zero,
 * false or null.
 */
public final class MockStatusBarService extends IStatusBarService.Default {
}
