/*
 * Checks three pieces the bar service builds on. StatusBarEventManager turns the in-process
 * refresh broadcast and a system broadcast into StatusListener calls, recorded as strings so order
 * and content are compared at once. APIHolder survives a Parcel round trip with only its colour
 * set and stays equal in hashCode and equals. FullscreenExpandView counts a downward drag as one
 * swipe only when it ends beyond the view's height.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcel;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import broadcast.BroadcastRegistry;

/**
 * The rules the service's events rest on: the event manager's dispatch of the
 * screens' refresh broadcast and of the system broadcasts, and the swipe-down
 * reveal of the fullscreen catcher.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceEventsTest {

	@Test
	public void broadcastsReachTheStatusListener() {
		final Application app = RuntimeEnvironment.getApplication();
		final List<String> calls = new ArrayList<String>();
		final StatusBarEventManager events = new StatusBarEventManager(app);
		// The listener field is assigned directly; the manager delivers to whatever object that
		// field holds.
		events.listener = new StatusBarEventManager.StatusListener() {
			public void onEnabledChanged(boolean isEnabled) { calls.add("enabled " + isEnabled); }
			public void onRefresh() { calls.add("refresh"); }
			public void onChange() { calls.add("change"); }
			public void onValueChanged(String value) { calls.add("value " + value); }
		};
		// A settings screen sends the refresh broadcast on the in-process bus.
		BroadcastRegistry.getInstance(app).sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
		ShadowLooper.idleMainLooper();
		assertEquals("[refresh]", calls.toString());

		// The system's screen broadcasts: their actions are hidden, so screen off and on
		// arrive as one action that the receiver reads as a change and then as screen off.
		calls.clear();
		// The system broadcast below reaches the manager only after this registration.
		events.registerFilter(1);
		app.sendBroadcast(new Intent(StringDecoder.decode("")));
		ShadowLooper.idleMainLooper();
		assertEquals("[change, enabled false]", calls.toString());
		assertEquals(false, events.enabled);
	}

	/** Another app's colour request sets some of the holder's fields; the rest stay unset. */
	@Test
	public void colourRequestWithUnsetFieldsParcelsAndHashesAsItWas() {
		// Only the colour is set after construction; the enabled flag and title stay null through
		// the round trip.
		final APIHolder holder = new APIHolder(1000, 10001, 0.5f);
		holder.setColor(Color.RED);
		final Parcel parcel = Parcel.obtain();
		holder.writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0 before reading, or createFromParcel would read
		// from the end of the written data.
		parcel.setDataPosition(0);
		final APIHolder copy = APIHolder.CREATOR.createFromParcel(parcel);
		assertEquals(Integer.valueOf(Color.RED), copy.getColor());
		assertNull(copy.getEnabled());
		assertNull(copy.getTitle());
		// A HashSet lookup uses hashCode and then equals, so the copy must match the original in
		// both, including its null fields.
		assertTrue(new HashSet<APIHolder>(List.of(holder)).contains(copy));
	}

	@Test
	public void swipeDownLongerThanTheCatcherRevealsTheBar() {
		final FullscreenExpandView view = new FullscreenExpandView(RuntimeEnvironment.getApplication());
		final int[] swipes = new int[1];
		view.setSwipeListener(new FullscreenExpandView.OnSwipeListener() {
			public void onSwipe() { swipes[0]++; }
		});
		// The exact 480 by 40 size makes the drag from y 5 to 200 end below the view, while the
		// drag from 5 to 30 stays within it.
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 40);

		drag(view, 5, 200);
		assertEquals(1, swipes[0]);
		// A drag that stays within the catcher's height is no swipe.
		drag(view, 5, 30);
		assertEquals(1, swipes[0]);
	}

	/**
	 * Sends one down, four evenly spaced moves and one up, 10 ms apart; for 5 to 200 the moves
	 * pass y 44, 83, 122 and 161, and the up lands at 200.
	 */
	private static void drag(final View view, final float fromY, final float toY) {
		final long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int i = 1; i <= 4; i++)
			view.onTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 100,
					fromY + (toY - fromY) * i / 5, 0));
		view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
