/*
 * Holds one VelocityTracker obtained at construction, fed through addMovement. computeVelocity
 * must run before the velocity getters, because they return what the last computation produced.
 * clear readies the tracker for a new gesture, and recycle returns it to the platform's pool, so
 * no call should follow recycle.
 */
package gesture;

import android.view.MotionEvent;
import android.view.VelocityTracker;

/**
 * Tracks the velocity of a swipe: a thin wrapper over {@link VelocityTracker}
 * that measures in pixels per second up to a given maximum velocity.
 */
public class SwipeTracker {

	private final VelocityTracker tracker = VelocityTracker.obtain();

	/**
	 * The constructor is protected; obtain is the way to create an instance.
	 */
	protected SwipeTracker() {
	}

	public static SwipeTracker obtain() {
		return new SwipeTracker();
	}

	public final void addMovement(final MotionEvent event) {
		tracker.addMovement(event);
	}

	/** Computes the velocities in pixels per second, capped at maxVelocity. */
	public final void computeVelocity(final float maxVelocity) {
		// A unit of 1000 puts the results in pixels per second, and each axis is capped at
		// maxVelocity.
		tracker.computeCurrentVelocity(1000, maxVelocity);
	}

	/** @return the vertical velocity of the given pointer. */
	public final float getVelocity(final int pointerId) {
		return getYVelocity(pointerId);
	}

	public final float getXVelocity(final int pointerId) {
		return tracker.getXVelocity(pointerId);
	}

	public final float getYVelocity(final int pointerId) {
		return tracker.getYVelocity(pointerId);
	}

	public final void clear() {
		tracker.clear();
	}

	public final void recycle() {
		tracker.recycle();
	}

}
