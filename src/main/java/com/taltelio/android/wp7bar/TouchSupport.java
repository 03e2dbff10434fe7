/*
 * VelocityMeter and DisplayInfo subclass the gesture helpers. DisplayInfo renames the slop,
 * display-height and maximum-velocity getters and forwards them unchanged. Both are created fresh
 * whenever they are obtained.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;

import gesture.DisplayConfig;
import gesture.SwipeTracker;

/**
 * The gesture helpers under the names {@link FullscreenExpandView} uses: they
 * are {@link SwipeTracker} and {@link DisplayConfig}.
 */
public final class TouchSupport {

	private TouchSupport() {
	}

	public static final class VelocityMeter extends SwipeTracker {

		/**
		 * Returns a new meter on every call; nothing is pooled.
		 */
		public static VelocityMeter obtain() {
			return new VelocityMeter();
		}

	}

	public static final class DisplayInfo extends DisplayConfig {

		private DisplayInfo(final Context context) {
			super(context);
		}

		/**
		 * Despite its name, creates a new DisplayInfo on every call.
		 */
		public static DisplayInfo getInstance(final Context context) {
			return new DisplayInfo(context);
		}

		public final int getMinSlop() {
			return getTouchSlop();
		}

		public final int getScreenHeight() {
			return getDisplayHeight();
		}

		public final int getMaxVelocity() {
			return getMaximumVelocity();
		}

	}

}
