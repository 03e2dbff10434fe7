/*
 * Reads a context's display metrics and ViewConfiguration once, at construction, and exposes the
 * display size and the scaled touch and fling constants through final getters. get builds a new
 * wrapper on each call and caches nothing. The constructor is protected, so a subclass can extend
 * it while the getters cannot be overridden.
 */
package gesture;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewConfiguration;

/**
 * The display size and the touch constants of a context: a thin wrapper over
 * its display metrics and {@link ViewConfiguration}.
 */
public class DisplayConfig {

	private final DisplayMetrics metrics;
	private final ViewConfiguration configuration;

	protected DisplayConfig(final Context context) {
		metrics = context.getResources().getDisplayMetrics();
		configuration = ViewConfiguration.get(context);
	}

	public static DisplayConfig get(final Context context) {
		return new DisplayConfig(context);
	}

	/** @return the display width in pixels. */
	public final int getDisplayWidth() {
		return metrics.widthPixels;
	}

	/** @return the display height in pixels. */
	public final int getDisplayHeight() {
		return metrics.heightPixels;
	}

	/** @return the maximum fling velocity in pixels per second. */
	public final int getMaximumVelocity() {
		// The scaled values are already in pixels for the display's density.
		return configuration.getScaledMaximumFlingVelocity();
	}

	public final int getMinimumVelocity() {
		return configuration.getScaledMinimumFlingVelocity();
	}

	public final int getTouchSlop() {
		// Movement shorter than this distance in pixels is the platform's threshold for telling a
		// tap from a drag.
		return configuration.getScaledTouchSlop();
	}

}
