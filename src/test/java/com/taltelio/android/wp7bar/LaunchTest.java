/*
 * Finds the launcher activity the way a launcher does, with a MAIN and LAUNCHER query limited to
 * the app's package, and checks that it is HomeActivity. It then starts that activity through
 * Robolectric's setup, which runs create, start and resume, and checks that each of the five
 * entries shows its string and is shown.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.TextView;

import com.taltelio.android.wp7barfree.R;

/** The app starts as the start command starts it: the launcher comes up and shows its entries. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	@Test
	public void launcherShowsItsEntries() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
		// Only the first match is checked; an empty result fails with IndexOutOfBoundsException.
		assertEquals(HomeActivity.class.getName(), found.get(0).activityInfo.name);

		// The class is loaded from the resolved name, so the activity launched is the one the
		// manifest declares.
		Activity home = Robolectric.buildActivity(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class)).setup().get();
		// entries and labels are paired by index, so the two arrays must keep the same length and
		// order.
		int[] entries = { R.id.home_faq, R.id.home_icons, R.id.home_battery, R.id.home_advanced, R.id.home_start };
		int[] labels = { R.string.home_faq, R.string.home_icons, R.string.home_battery, R.string.home_advanced, R.string.home_start };
		for (int i = 0; i < entries.length; i++) {
			TextView entry = (TextView) home.findViewById(entries[i]);
			assertEquals(home.getString(labels[i]), entry.getText().toString());
			// isShown requires the entry and all its ancestors to be visible.
			assertTrue(entry.isShown());
		}
	}
}
