/*
 * Tests inflate the real status bar layout, strip it down to the children under test, put it on
 * screen through the WindowManager, and then feed input the way Android delivers it: broadcasts,
 * settings writes, Bluetooth shadow state and touches. The monitors are process singletons, so
 * forgetMonitors clears each one's static instance before every test. Without that, a monitor
 * would keep an earlier test's context and receivers. Attaching the bar to a window starts its
 * monitors and removing it stops them, as the battery test shows. Slide positions are read by
 * running each child's current Animation to its end state, and icon looks are read by drawing into
 * a bitmap under native graphics.
 */
package com.taltelio.android.wp7ui.statusbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.taltelio.android.wp7barfree.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The indicators of R.layout.statusbar, each fed by its monitor as Android delivers the input.
 * Each bar keeps only the children under test: SignalView, DataView and RoamingView
 * (SignalStrengthMonitor's TelephonyManager), WifiView (WifiStatusMonitor's WifiManager),
 * RingerView (RingerStateMonitor's AudioManager) and LanguageView (its LocationManager) ask
 * for their system service by a hidden name, get null and throw on attach or first update.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusbarIndicatorsTest {
	/**
	 * The application context behind every helper. It is the same object receivers() asks for its
	 * registered receivers.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void forgetMonitors() throws Exception {
		// The monitors are process singletons holding the context of an earlier test.
		for (Class<?> c : Arrays.asList(BatteryMonitor.class, BluetoothStatus.class, CarrierStateMonitor.class,
				ClockStatus.class, SettingsStateMonitor.class, LanguageStateMonitor.class, RingerStateMonitor.class)) {
			// Each monitor keeps its singleton in a static field named instance. Setting it to
			// null, with a null target because the field is static, makes the next getInstance
			// build a new monitor. Renaming the field breaks this.
			Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
	}

	/** Inflates the bar as StatusBarManager does and keeps the children of the given types. */
	private StatusBarView inflate(Class<?>... keep) {
		// Inflating with a null parent applies no layout params from a parent. show supplies the
		// window's 480x40 params instead.
		StatusBarView bar = (StatusBarView) LayoutInflater.from(app).inflate(R.layout.statusbar, null);
		List<Class<?>> kept = Arrays.asList(keep);
		// Iterates from the end so that removing a child never shifts the indices still to be
		// visited. With five children, removing index 4 leaves 0 to 3 where they were. Matching is
		// on the exact class, so a subclass of a kept type is removed.
		for (int i = bar.getChildCount() - 1; i >= 0; i--)
			if (!kept.contains(bar.getChildAt(i).getClass())) bar.removeView(bar.getChildAt(i));
		return bar;
	}

	/** Lays the bar over the screen. */
	private StatusBarView show(StatusBarView bar) {
		((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).addView(bar, new WindowManager.LayoutParams(
				480, 40, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 0, PixelFormat.TRANSLUCENT));
		// idle(0) runs the work posted by attaching, such as each monitor's first update, before
		// the test reads anything.
		idle(0);
		return bar;
	}

	private StatusBarView bar(Class<?>... keep) {
		return show(inflate(keep));
	}

	/**
	 * Moves the fake clock ahead by ms and runs every task that falls due. With ms = 0 it runs
	 * only what is due now.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void batteryBroadcastReachesIconAndPercentWhileOnScreen() {
		// In the stripped bar the icon is child 0 and the percent text is child 1, in the layout's
		// order.
		StatusBarView bar = bar(BatteryView.class, BatteryPercent.class);
		// Every action and extra the monitor reads is hidden, so they are one name: level, scale and plug type share a value.
		app.sendBroadcast(new Intent(AlarmState.decrypt("")).putExtra(AlarmState.decrypt(""), BatteryManager.BATTERY_PLUGGED_USB));
		idle(0);
		BatteryView icon = (BatteryView) bar.getChildAt(0);
		// The one extra supplies both level and scale, BATTERY_PLUGGED_USB (2) each, so 2 of 2
		// gives 100 percent. The same value as plug type gives USB, so the icon shows charging.
		assertEquals(100, icon.getLevel());
		assertTrue(icon.isCharging());
		assertEquals("100%", ((TextView) bar.getChildAt(1)).getText().toString());

		// Off the screen, the icon no longer follows the battery.
		((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).removeView(bar);
		idle(0);
		// A value of 0 would mean level 0 if it got through. The level staying at 100 shows that
		// the receiver is gone.
		app.sendBroadcast(new Intent(AlarmState.decrypt("")).putExtra(AlarmState.decrypt(""), 0));
		idle(0);
		assertEquals(100, icon.getLevel());
	}

	@Test
	public void bluetoothRuneShowsWhileAdapterIsOn() {
		// The adapter is enabled before the bar attaches, so the monitor's first reading already
		// sees it on.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		View rune = bar(BluetoothView.class).getChildAt(0);
		assertEquals(View.VISIBLE, rune.getVisibility());
	}

	/**
	 * Counts the receivers registered on the application. The next test uses this to see whether a
	 * monitor has unregistered.
	 */
	private static int receivers() {
		return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().size();
	}

	@Test
	@SuppressWarnings({"rawtypes", "unchecked"})
	public void monitorsKeepTheirInputWhileAnotherListenerRemains() {
		// Raw types let one pair of listeners be attached to monitors that carry different value
		// types.
		Observers.Listener first = v -> {}, second = v -> {};
		for (Observers monitor : new Observers[] {BluetoothStatus.getInstance(app), ClockStatus.getInstance(app),
				LanguageStateMonitor.getInstance(app), RingerStateMonitor.getInstance(app), CarrierStateMonitor.getInstance(app)}) {
			monitor.attach(first);
			monitor.attach(second);
			int registered = receivers();
			// While one listener is still attached, detaching the other must not unregister
			// anything. Detaching the last one must drop exactly one receiver, so each monitor
			// holds one receiver while it has any listener.
			monitor.detach(first);
			assertEquals(registered, receivers());
			monitor.detach(second);
			assertEquals(registered - 1, receivers());
		}
	}

	@Test
	public void alarmIconFollowsTheAlarmSetting() {
		View alarm = bar(AlarmView.class).getChildAt(0);
		// With no alarm setting written, the icon starts hidden.
		assertEquals(View.GONE, alarm.getVisibility());
		// Writing the setting through the content resolver, then idling, must reach the view
		// through the monitor's observer.
		Settings.System.putString(app.getContentResolver(), AlarmState.decrypt(""), "7:00");
		idle(0);
		assertEquals(View.VISIBLE, alarm.getVisibility());
	}

	@Test
	public void carrierShowsCustomTextOfAtMostFourLetters() {
		CarrierView carrier = (CarrierView) bar(CarrierView.class).getChildAt(0);
		// A six-letter text is refused, so nothing is shown. The four-letter limit comes from this
		// test's name.
		carrier.setCustomText("LONGER");
		assertEquals("", carrier.getText().toString());
		carrier.setCustomText("WP7");
		// A carrier update arriving after a valid custom text does not replace it, so the custom
		// text wins over the carrier name.
		carrier.onUpdate(new CarrierState("other"));
		assertEquals("WP7", carrier.getText().toString());
	}

	/** Where a child ends up when its last slide is over: 0 shown, -height hidden. */
	private static float offset(View child) {
		// Initialises the child's animation with the child's size and a 480x40 parent, starts it
		// at 0 and samples it at 100000 ms, far past its end, so the result is the resting
		// translation. getAnimation is dereferenced, so this works only on a child the bar has
		// already animated.
		Animation a = child.getAnimation();
		a.initialize(child.getWidth(), child.getHeight(), 480, 40);
		a.setStartTime(0);
		Transformation t = new Transformation();
		a.getTransformation(100000, t);
		float[] v = new float[9];
		t.getMatrix().getValues(v);
		return v[Matrix.MTRANS_Y];
	}

	private static void touch(View v, float fromY, float toY, long ms) {
		// Sends down, a move at the midpoint and up, with event times spread over ms so the bar
		// can tell a tap from a swipe by distance and speed. A drag from 0 to 300 over 40 ms moves
		// 300 px in 40 ms.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms / 2, MotionEvent.ACTION_MOVE, 100, (fromY + toY) / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + ms, MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void tapExpandsTheBarWhichCollapsesAfterTheDelayLeavingPinnedChildren() {
		// The bar is inflated but not yet shown, so the battery icon can be hidden before
		// attaching.
		StatusBarView bar = inflate(BatteryView.class, BatteryPercent.class, CarrierView.class);
		((BatteryView) bar.getChildAt(0)).hide(); // switched off in the icon settings: the first child takes no part
		// With a hide delay of 2, the bar is expanded 1000 ms after a tap and collapsed again by
		// 3000 ms.
		show(bar).setHideDelay(2);
		View percent = bar.getChildAt(1), carrier = bar.getChildAt(2);
		// A collapsed child rests at -40, the full height of the 40 px bar.
		assertEquals(-40f, offset(carrier), 0.5f);
		// After hideChild returns true, the percent text rests at 0 even while the bar is
		// collapsed.
		assertTrue(bar.hideChild(percent));
		assertEquals(0f, offset(percent), 0.5f);

		// A 5 px move over 100 ms counts as a tap and expands the bar.
		touch(bar, 20, 25, 100);
		idle(1000);
		assertEquals(0f, offset(carrier), 0.5f);
		idle(2000);
		assertEquals(-40f, offset(carrier), 0.5f);
		assertEquals(0f, offset(percent), 0.5f);

		// A fast swipe taller than the bar is not a tap: it leaves the bar collapsed.
		touch(bar, 0, 300, 40);
		idle(1000);
		assertEquals(-40f, offset(carrier), 0.5f);

		// showChild undoes the pin, so the percent text slides away with the rest and rests at
		// -40.
		assertTrue(bar.showChild(percent));
		assertEquals(-40f, offset(percent), 0.5f);
	}

	@Test
	public void childAddedAfterLayoutCanBePinnedAndTheBarStillExpands() {
		StatusBarView bar = bar(BatteryView.class, CarrierView.class);
		View late = new View(app), carrier = bar.getChildAt(1);
		// Added after the first layout. The bar must still accept it as a child it can pin, and
		// must still expand the others.
		bar.addView(late);
		idle(0);
		assertTrue(bar.hideChild(late));
		touch(bar, 20, 25, 100);
		idle(1000);
		assertEquals(0f, offset(carrier), 0.5f);
	}

	/** Lays a view out at the given size and draws it. */
	private static Bitmap drawn(View v, int width, int height) {
		// Exact measure specs force the given size whatever the view asks for. The bitmap then
		// matches the laid-out size.
		v.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		Bitmap picture = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(picture));
		return picture;
	}

	@Test
	public void iconsBuiltInCodeDrawAtTheSizeLaidOutAfterTheirState() {
		// SignalView is drawn with no state pushed, so this checks the look it has from the start.
		assertEquals(Color.WHITE, drawn(new SignalView(app), 24, 40).getPixel(1, 39)); // the first of five full bars
		WifiView wifi = new WifiView(app);
		// Each state is pushed before drawing, so the picture shows that state, not the view's
		// default.
		wifi.onUpdate(new WifiState(100, true, 0, false));
		assertEquals(Color.WHITE, drawn(wifi, 20, 40).getPixel(15, 3)); // the outer arc
		RingerView ringer = new RingerView(app);
		ringer.onUpdate(new RingerState(AudioManager.RINGER_MODE_SILENT));
		assertEquals(Color.WHITE, drawn(ringer, 16, 40).getPixel(8, 10)); // the bell
		AlarmView alarm = new AlarmView(app);
		alarm.onUpdate(new AlarmState(true, "7:00"));
		assertEquals(Color.WHITE, drawn(alarm, 16, 40).getPixel(4, 8)); // the clock face
	}

	@Test
	public void languageShowsAgainAfterAnEmptyOne() {
		LanguageView language = new LanguageView(app);
		// An empty language hides the view. The next non-empty one must show it again with that
		// text.
		language.onUpdate(new LanguageState(""));
		assertEquals(View.GONE, language.getVisibility());
		language.onUpdate(new LanguageState("EN"));
		assertEquals(View.VISIBLE, language.getVisibility());
		assertEquals("EN", language.getText().toString());
	}

	@Test
	public void childrenColourReachesIconsAndText() {
		StatusBarView bar = bar(BatteryView.class, BatteryPercent.class);
		// One call must recolour both the text child and the icon drawn in code. For the icon this
		// is checked on the right-edge pixel at half height.
		bar.setChildrenColor(Color.RED);
		assertEquals(Color.RED, ((TextView) bar.getChildAt(1)).getCurrentTextColor());
		View icon = bar.getChildAt(0);
		Bitmap picture = Bitmap.createBitmap(icon.getWidth(), icon.getHeight(), Bitmap.Config.ARGB_8888);
		icon.draw(new Canvas(picture));
		assertEquals(Color.RED, picture.getPixel(icon.getWidth() - 1, icon.getHeight() / 2)); // the terminal nub
	}
}
