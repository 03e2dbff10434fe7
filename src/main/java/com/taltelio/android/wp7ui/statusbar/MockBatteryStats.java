/*
 * Stand-in for the system's battery-stats service (hidden
 * com.android.internal.app.IBatteryStats). SignalStrengthProbe puts it in the
 * place of the real service so that a hidden system class can be created
 * outside the system process; it records nothing.
 */
package com.taltelio.android.wp7ui.statusbar;

import com.android.internal.app.IBatteryStats;

/**
 * Adds nothing to IBatteryStats.Default, whose generated methods do nothing and return zero, false
 * or null.
 */
public final class MockBatteryStats extends IBatteryStats.Default {
}
