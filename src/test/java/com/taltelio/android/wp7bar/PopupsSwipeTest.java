/*
 * Drives a SwipeLayout measured and laid out at 480 by 40 with synthetic touch streams, and
 * records each onStateChanged flag in swipes. Every gesture runs DOWN, then MOVE, then UP at steps
 * 10 ms apart, delivered either to the layout or to a parent holding it. The tests check that fast
 * horizontal flings report to either side and that vertical drags report nothing. They also check
 * that a slow release, and the swipe settings 1 and 3, leave the left padding at 0 with no report.
 * AppSettings starts fresh for each test through FreshStatics.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The notification popup's window content as NotificationPopup builds it: a SwipeLayout
 * with the popup as its listener, swiped off either side or kept by the swipe settings.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsSwipeTest {
	private SwipeLayout popup;
	/**
	 * The LEFT fling records true and the RIGHT fling records false, in the order they were
	 * reported.
	 */
	private final List<Boolean> swipes = new ArrayList<Boolean>();
	// SwipeLayout holds its listeners weakly, as NotificationPopup's field holds its own.
	private final SwipeLayout.SwipeListener listener = new SwipeLayout.SwipeListener() {
		@Override
		public void onStateChanged(boolean left) {
			swipes.add(left);
		}
	};

	@Before
	public void buildPopup() throws Exception {
		popup = new SwipeLayout(RuntimeEnvironment.getApplication());
		popup.addListener(listener);
		// An exact measure and layout are needed so the gesture coordinates fall inside the view's
		// bounds.
		popup.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		popup.layout(0, 0, 480, 40);
	}

	/** One gesture: a finger down at the first point, moved through the others and lifted at the last, 10 ms apart. */
	private void gesture(float[] xs, float[] ys) {
		gesture(popup, xs, ys);
	}

	private void gesture(View target, float[] xs, float[] ys) {
		final long down = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			// The first point is DOWN, the last is UP and every point between is MOVE. Five points
			// span 0 to 40 ms from the same down time.
			final int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			target.dispatchTouchEvent(MotionEvent.obtain(down, down + 10 * i, action, xs[i], ys[i], 0));
		}
		// Moves the clock on one second so the next gesture's event times start well after this
		// one's.
		SystemClock.sleep(1000);
	}

	/**
	 * LEFT covers 250 px leftward in 40 ms and RIGHT covers 250 px rightward. LEVEL keeps y at 20,
	 * inside the 40 px height.
	 */
	private static final float[] LEFT = { 300, 280, 200, 100, 50 }, RIGHT = { 100, 120, 200, 300, 350 },
			LEVEL = { 20, 20, 20, 20, 20 };

	@Test
	public void flingsDismissToEitherSideAndEachGestureStartsAfresh() {
		gesture(LEFT, LEVEL);
		assertEquals(List.of(true), swipes);

		// A mostly vertical gesture after a fling is no swipe: the new gesture starts undecided.
		gesture(new float[] { 300, 260, 180, 100, 60 }, new float[] { 10, 60, 120, 180, 240 });
		assertEquals(List.of(true), swipes);

		gesture(RIGHT, LEVEL);
		assertEquals(List.of(true, false), swipes);
	}

	@Test
	public void aLayoutWithoutClickListenerSwipesInItsParentAndASlowReleaseSnapsBack() {
		final FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
		// Here the events go to the parent, which passes them down to the popup as its child.
		parent.addView(popup, 480, 40);
		parent.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		parent.layout(0, 0, 480, 40);
		gesture(parent, LEFT, LEVEL);
		assertEquals(List.of(true), swipes);

		// Dragged 150 px to the left, held still, then let go.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The assertions read the left padding as the popup's resting offset, so it is zeroed
		// before the next gesture.
		popup.setPadding(0, 0, 0, 0);
		// There are 40 points 10 ms apart. After the first three, 37 points stay at x 150, so the
		// finger rests for about 370 ms and the velocity at release is near zero.
		final float[] held = new float[40], level = new float[40];
		Arrays.fill(held, 150);
		held[0] = 300;
		held[1] = 280;
		held[2] = 200;
		Arrays.fill(level, 20);
		gesture(parent, held, level);
		// Idling the main looper for a second lets the return animation finish before the padding
		// is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, popup.getPaddingLeft());
		// Only the first fling's report is present; the slow release added none.
		assertEquals(List.of(true), swipes);
	}

	@Test
	public void swipeActionOneSnapsBackAndThreeBlocksTheDrag() {
		// The singleton is cleared before each test by FreshStatics, so these settings do not
		// carry over into other tests.
		final AppSettings settings = AppSettings.getInstance(RuntimeEnvironment.getApplication());

		settings.setMode(1);
		settings.setAlignment(1);
		// With mode and alignment both 1, a full LEFT fling ends back at padding 0 and reports
		// nothing.
		gesture(LEFT, LEVEL);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, popup.getPaddingLeft());
		assertEquals(List.of(), swipes);

		settings.setMode(3);
		settings.setAlignment(3);
		// Zeroing the padding keeps the previous gesture from affecting the check.
		popup.setPadding(0, 0, 0, 0);
		gesture(LEFT, LEVEL);
		// With value 3, no idling is needed: the padding is 0 straight after the gesture.
		assertEquals(0, popup.getPaddingLeft());
		assertEquals(List.of(), swipes);
	}
}
