/*
 * VelocityTracker and DisplayInfo subclass the gesture helpers and forward each renamed call,
 * unchanged, to the inherited method. Neither adds state, and both are created fresh whenever they
 * are obtained.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;

import gesture.DisplayConfig;
import gesture.SwipeTracker;

/**
 * The gesture helpers under the names {@link SwipeLayout} uses: they are
 * {@link SwipeTracker} and {@link DisplayConfig}.
 */
public final class TouchGestures {

	private TouchGestures() {
	}

	public static final class VelocityTracker extends SwipeTracker {

		/**
		 * Returns a new tracker on every call; nothing is pooled, so there is nothing to recycle.
		 */
		public static VelocityTracker obtain() {
			return new VelocityTracker();
		}

		public final void computeCurrentVelocity(final float maxVelocity) {
			computeVelocity(maxVelocity);
		}

	}

	public static final class DisplayInfo extends DisplayConfig {

		/**
		 * Private, so get is the only way to create one.
		 */
		private DisplayInfo(final Context context) {
			super(context);
		}

		public static DisplayInfo get(final Context context) {
			return new DisplayInfo(context);
		}

		public final int getScaledTouchSlop() {
			return getTouchSlop();
		}

		public final int getScaledMaximumFlingVelocity() {
			// Both fling limits come straight from DisplayConfig, with no scaling here.
			return getMaximumVelocity();
		}

		public final int getScaledMinimumFlingVelocity() {
			return getMinimumVelocity();
		}

	}

}
