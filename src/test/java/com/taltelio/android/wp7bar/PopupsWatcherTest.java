/*
 * Checks that AccessibilityWatcher reports its primary callback only on window-state changes. A
 * click in the watched window is ignored. A state change of the watched window reports true, and a
 * later window from another package reports false. The watched package and class are read from the
 * watcher's private static fields, so the test follows whatever those constants hold.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.view.accessibility.AccessibilityEvent;

/**
 * The recent-apps watcher as StatusBarManager feeds it: window changes of the watched package's
 * window tell the bar to hide, the next window tells it to come back. The watched names are the
 * watcher's own (hidden) constants, read as they stand.
 */
@RunWith(RobolectricTestRunner.class)
public class PopupsWatcherTest {
	/**
	 * Reads a private static String field of AccessibilityWatcher by name. A renamed field makes
	 * getDeclaredField throw NoSuchFieldException, and a field that is no longer a String fails
	 * the cast.
	 */
	private static String constant(String name) throws Exception {
		final Field field = AccessibilityWatcher.class.getDeclaredField(name);
		field.setAccessible(true);
		return (String) field.get(null);
	}

	/**
	 * Only type, package and class are set, the three fields the watcher's decision is checked
	 * against here.
	 */
	private static AccessibilityEvent event(int type, String pkg, String cls) {
		final AccessibilityEvent event = AccessibilityEvent.obtain(type);
		event.setPackageName(pkg);
		event.setClassName(cls);
		return event;
	}

	@Test
	public void watchedWindowHidesTheBarAndTheNextWindowShowsIt() throws Exception {
		final List<Boolean> primary = new ArrayList<Boolean>();
		final AccessibilityWatcher watcher = new AccessibilityWatcher(RuntimeEnvironment.getApplication());
		watcher.setListener(new AccessibilityWatcher.WatcherListener() {
			@Override
			public void onPrimaryChanged(boolean visible) {
				primary.add(visible);
			}

			@Override
			public void onSecondaryChanged(boolean visible) {
			}
		});
		final String pkg = constant("PACKAGE_NAME"), cls = constant("WATCHED_CLASS_NAME");

		// A click from the watched window adds nothing, so the event type is tested before the
		// window's names.
		watcher.onAccessibilityEvent(event(AccessibilityEvent.TYPE_VIEW_CLICKED, pkg, cls));
		assertEquals(List.of(), primary);

		watcher.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, pkg, cls));
		assertEquals(List.of(true), primary);

		watcher.onAccessibilityEvent(event(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED, "com.example.mail", "com.example.mail.Inbox"));
		assertEquals(List.of(true, false), primary);
	}
}
