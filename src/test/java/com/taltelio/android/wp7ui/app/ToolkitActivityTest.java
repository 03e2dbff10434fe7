/*
 * Robolectric tests drive WPActivity, WPListActivity, WPAlertDialog, Changelog and WPToast through
 * the same calls an app makes, then read the results back from views, shadows or private fields.
 * Each activity is built with Robolectric.buildActivity, and the controller is kept wherever a
 * test needs a later lifecycle step such as recreate or pause. Effects that play out over time,
 * such as the swatch pick and the toast fade, only finish while the main looper is advanced and
 * the view is redrawn, which drawFor does in 50 ms steps. The helpers back and find send a back
 * key and collect widgets of one type from a view tree. Some state is process-wide and carries
 * across tests: the accent colour on Theme, the ClockStatus singleton and Changelog.closeListener.
 */
package com.taltelio.android.wp7ui.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.extras.Changelog;
import com.taltelio.android.wp7ui.statusbar.ClockStatus;
import com.taltelio.android.wp7ui.statusbar.Observers;
import com.taltelio.android.wp7ui.statusbar.StatusBarView;
import com.taltelio.android.wp7ui.statusbar.TimeSnapshot;
import com.taltelio.android.wp7ui.widget.ListView;
import com.taltelio.android.wp7ui.widget.WPButtonView;
import com.taltelio.android.wp7ui.widget.WPThemeView;
import com.taltelio.android.wp7ui.widget.WPToast;

import controllers.ActionOverlay;
import theme.Theme;

/** The activity and dialog bases as an app uses them, and the README's example. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitActivityTest {

	/** The README example, word for word. */
	public static class PickAccent extends WPActivity implements WPThemeView.ColorSelectionListener {
		/**
		 * The static accent list and title are set before setContentView inflates R.layout.theme,
		 * so the WPThemeView built from that layout is created after they hold their new values.
		 */
		@Override
		public void onCreate(Bundle state) {
			Theme.setAccentColors(new String[] { "magenta", "purple", "teal" });
			WPThemeView.setTitle("accent");
			super.onCreate(state);
			setContentView(R.layout.theme);
			((WPThemeView) findViewById(R.id.themeview)).setColorSelectionListener(this);
		}

		/**
		 * Called with the picked colour. It shows a WPToast and finishes, and
		 * readmeExamplePicksAnAccent checks both effects.
		 */
		public void onColorSelected(int color) {
			WPToast.createToast(this, "accent set").show();
			finish();
		}
	}

	/**
	 * Only ACTION_DOWN is sent, with no matching up event, so the assertions after each call show
	 * that the activity acts on the down event alone.
	 */
	private static void back(WPActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/**
	 * Advances the main looper in 50 ms steps and draws the view into a 480x800 bitmap after each
	 * step, because animations here move forward as the view is drawn. For ms = 1000 that is 20
	 * steps. A value that is not a multiple of 50 rounds up: 60 gives steps at t = 0 and 50, so
	 * 100 ms in all. The final idle runs whatever is still posted for the current time.
	 */
	private static void drawFor(View view, int ms) {
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		for (int t = 0; t < ms; t += 50) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			view.draw(new Canvas(bitmap));
		}
		shadowOf(getMainLooper()).idle();
	}

	/**
	 * Walks the tree depth-first and adds each view before its children, so results come in layout
	 * order. One list is passed down the recursion and returned, so all matches collect in it.
	 */
	private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
		if (type.isInstance(view)) found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), type, found);
		return found;
	}

	@Test
	public void readmeExamplePicksAnAccent() {
		// setup() takes the activity through create, start and resume, so onCreate has already
		// inflated the theme view.
		PickAccent activity = Robolectric.buildActivity(PickAccent.class).setup().get();
		// The swatch row is the first child of the theme view's second child. It holds one swatch
		// per entry given to setAccentColors.
		ViewGroup swatches = (ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.themeview)).getChildAt(1)).getChildAt(0);
		assertEquals(3, swatches.getChildCount());
		swatches.getChildAt(2).performClick();
		// A click alone does not make the pick take effect. It happens as the view is redrawn over
		// time, so a second of draws runs before the checks.
		drawFor(activity.getWindow().getDecorView(), 1000);
		// The third swatch, at index 2, must leave 0xFF00ABA9 as the theme's accent.
		assertEquals(0xFF00ABA9, Theme.getAccentColor());
		assertTrue(ShadowToast.getLatestToast() instanceof WPToast);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backClosesTheOverlayFirstAndItSurvivesRotation() {
		// The controller is kept so that recreate can tear the activity down and rebuild it from
		// saved state, the way a rotation does.
		ActivityController<WPActivity> controller = Robolectric.buildActivity(WPActivity.class).setup();
		WPActivity activity = controller.get();
		activity.setContentView(new View(activity));
		overlay(activity).show(0.5f);
		// After recreate, controller.get() returns a new instance. The overlay still showing there
		// means its state came through the saved Bundle.
		controller.recreate();
		WPActivity rotated = controller.get();
		assertTrue(overlay(rotated).isShowing());
		// The first back only closes the overlay and leaves the activity running. The second back
		// finishes it.
		back(rotated);
		assertFalse(overlay(rotated).isShowing());
		assertFalse(rotated.isFinishing());
		back(rotated);
		assertTrue(rotated.isFinishing());
	}

	/**
	 * Reads the private field overlayController by reflection, so this breaks if that field is
	 * renamed.
	 */
	private static ActionOverlay overlay(WPActivity activity) {
		return ReflectionHelpers.getField(activity, "overlayController");
	}

	@Test
	public void screenTellsItsVisibilityAndInvalidatesMonitorsWhenFinished() throws Exception {
		ClockStatus clock = ClockStatus.getInstance(RuntimeEnvironment.getApplication());
		// Attaching a listener makes the clock singleton active, so finishing the activity has
		// monitor state to invalidate.
		clock.attach(new Observers.Listener<TimeSnapshot>() { public void onUpdate(TimeSnapshot v) {} });
		ActivityController<WPActivity> controller = Robolectric.buildActivity(WPActivity.class).setup();
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The count is taken after setup, so the last broadcast so far is the one sent when the
		// screen became visible.
		int shown = sent.size();
		// Action and extra names are hidden strings ("" each), so the last extra, the package name, is what arrives.
		assertEquals(controller.get().getPackageName(), sent.get(shown - 1).getStringExtra(""));
		controller.get().finish();
		controller.pause();
		// finish followed by pause must send exactly one more broadcast, the one saying the screen
		// is gone.
		assertEquals(shown + 1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		// Reads the private dirty flag declared on Observers from the clock instance. It must be
		// false after the activity finishes.
		Field dirty = Observers.class.getDeclaredField("dirty");
		dirty.setAccessible(true);
		assertFalse(dirty.getBoolean(clock));
	}

	@Test
	public void alertDialogHandsItsButtonsToTheListener() {
		WPActivity activity = Robolectric.buildActivity(WPActivity.class).setup().get();
		final List<Integer> which = new ArrayList<Integer>();
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface d, int w) { which.add(w); }
		};
		WPAlertDialog dialog = new WPAlertDialog(activity);
		dialog.setTitle("reset?");
		// setPrimaryButton returns the dialog, which lets setMessage be chained on.
		dialog.setPrimaryButton("ok", listener).setMessage("all icons");
		// The secondary button is given only a listener. Its label comes from R.string.reset, as
		// the last assertion checks.
		dialog.setSecondaryButton(listener);
		dialog.show();
		List<WPButtonView> buttons = find(dialog.getWindow().getDecorView(), WPButtonView.class, new ArrayList<WPButtonView>());
		assertEquals(2, buttons.size());
		// Buttons are clicked in tree order, primary then secondary, so the listener records each
		// button's which value in that order.
		for (WPButtonView b : buttons) b.performClick();
		assertEquals("[-1984, -2445]", which.toString());
		assertEquals(activity.getString(R.string.reset), buttons.get(1).getText().toString());
	}

	@Test
	public void changelogOkClosesItAndTellsTheListener() {
		WPActivity activity = Robolectric.buildActivity(WPActivity.class).setup().get();
		final List<String> closed = new ArrayList<String>();
		// closeListener is a static field, so it stays set for any later test in the same process.
		Changelog.closeListener = new Changelog.CloseListener() { public void onClose() { closed.add("closed"); } };
		WPAlertDialog dialog = new Changelog(activity).show("what's new", "faster bar");
		// The dialog's first WPButtonView is its OK button. Clicking it must dismiss the dialog
		// and call the listener once.
		find(dialog.getWindow().getDecorView(), WPButtonView.class, new ArrayList<WPButtonView>()).get(0).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("[closed]", closed.toString());
	}

	@Test
	public void toastShowsItsTextAtTheTop() {
		WPActivity activity = Robolectric.buildActivity(WPActivity.class).setup().get();
		WPToast.createToast(activity, "no root").show();
		// Idling lets the posted show run, so ShadowToast has recorded the toast.
		shadowOf(getMainLooper()).idle();
		WPToast toast = (WPToast) ShadowToast.getLatestToast();
		// The first TextView found in the toast's view is the one that holds the message.
		List<TextView> texts = find(toast.getView(), TextView.class, new ArrayList<TextView>());
		assertEquals("no root", texts.get(0).getText().toString());
		assertEquals(Gravity.TOP, toast.getGravity());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void cancelledToastGivesTheStatusBarBackItsColour() {
		WPActivity activity = Robolectric.buildActivity(WPActivity.class).setup().get();
		StatusBarView bar = new StatusBarView(activity);
		// Black is the colour the bar must return to once the toast is gone.
		bar.setBackgroundColor(0xFF000000);
		activity.setContentView(bar, new ViewGroup.LayoutParams(480, 40));
		shadowOf(getMainLooper()).idle();
		WPToast toast = WPToast.createToast(activity, "no root");
		toast.show();
		// The system shows the toast's view in a window, and takes it away on cancel.
		activity.getWindowManager().addView(toast.getView(), new WindowManager.LayoutParams());
		// Draws for half a second while the toast is up, so the bar has time to change its look
		// for the toast.
		drawFor(bar, 500);
		toast.cancel();
		activity.getWindowManager().removeView(toast.getView());
		// Draws for a second after cancel, so any change back has finished before the middle pixel
		// (240, 20) is checked.
		drawFor(bar, 1000);
		Bitmap bitmap = Bitmap.createBitmap(480, 40, Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(bitmap));
		assertEquals(0xFF000000, bitmap.getPixel(240, 20));
	}

	/**
	 * A minimal WPListActivity that counts its onListChanged calls. Its content is a toolkit
	 * ListView given the platform id android.R.id.list before setContentView.
	 */
	public static class Names extends WPListActivity {
		int changes;
		@Override public void onCreate(Bundle state) {
			super.onCreate(state);
			ListView list = new ListView(this);
			list.setId(android.R.id.list);
			setContentView(list);
		}
		@Override protected void onListChanged() { changes++; }
	}

	@Test
	public void listActivityIsToldWhenItsListChanges() {
		Names activity = Robolectric.buildActivity(Names.class).setup().get();
		ArrayAdapter<String> names = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, new ArrayList<String>());
		// One add to the adapter must produce exactly one onListChanged call. getAdapter must hand
		// back the same adapter instance.
		activity.listView.setListAdapter(names);
		names.add("ann");
		assertEquals(1, activity.changes);
		assertSame(names, activity.listView.getAdapter());
	}
}
