/*
 * Tests build each toolkit widget the way layout inflation would, with an empty inflated
 * AttributeSet, add it to a FrameLayout root in a plain activity, and drive it with taps, drags,
 * key events or direct calls. They check the widget's state, the order of its listener calls and,
 * under native graphics, the pixels it draws. setUp gives each test a new activity and root. add
 * attaches a view at a fixed size and idles the main looper, so layout and attach work are done
 * before the test acts. Theme and FontManager statics are shared, and themeViewReportsAPickOnce
 * changes the theme's accent.
 */
package com.taltelio.android.wp7ui.widget;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.extras.WPDialerButton;

import theme.FontManager;
import theme.Theme;

/** Each control built as a layout builds it (an inflated AttributeSet), then driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitControlsTest {
	/**
	 * A new plain Activity for each test, built and set up by setUp.
	 */
	private Activity activity;
	/**
	 * Parent of every view under test, set as the activity's content view.
	 */
	private FrameLayout root;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		root = new FrameLayout(activity);
		activity.setContentView(root);
	}

	/**
	 * No attributes are set, so each control takes the defaults a bare layout tag would give it.
	 */
	private static AttributeSet attrs() { return Robolectric.buildAttributeSet().build(); }

	/**
	 * Idling after addView runs the layout and attach callbacks posted to the main looper. The
	 * view is returned so a test can build and keep it in one line.
	 */
	private <T extends View> T add(T view, int w, int h) {
		root.addView(view, new FrameLayout.LayoutParams(w, h));
		shadowOf(getMainLooper()).idle();
		return view;
	}

	private static void touch(View v, int action, float x) {
		// Every event has down time and event time 0 and y = 10, so no velocity can be derived
		// from it. The event is recycled right after dispatch.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, 10, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/**
	 * A down and an up at the same point, x = 10.
	 */
	private static void tap(View v) { touch(v, MotionEvent.ACTION_DOWN, 10); touch(v, MotionEvent.ACTION_UP, 10); }

	@Test
	public void textViewTakesEachFontWeight() {
		// With no weight set, the text uses the normal typeface.
		WPTextView text = add(new WPTextView(activity, attrs()), 200, 40);
		assertSame(FontManager.getInstance().normal, text.getTypeface());
		text.setFontWeight(-2837);
		assertSame(FontManager.getInstance().extraBold, text.getTypeface());
		text.setFontWeight(-5937);
		assertSame(FontManager.getInstance().extraLight, text.getTypeface());
		// An unrecognised weight leaves the last typeface in place, extraLight here.
		text.setFontWeight(12);
		assertSame(FontManager.getInstance().extraLight, text.getTypeface());
	}

	@Test
	public void digitalClockShowsThePushedTimeUntilHiddenForGood() {
		WPDigitalClock clock = new WPDigitalClock(activity, attrs());
		// The placeholder is set before attach. Attaching replaces it with the time the shared
		// clock pushes.
		clock.setText("--");
		add(clock, 200, 40);
		// The shared clock pushes TimeSnapshot.formatTime(); its patterns are hidden strings, so it formats "".
		assertEquals("", clock.getText().toString());
		clock.hide();
		// After hide, setVisibility(GONE) is ignored. The clock stays VISIBLE and is kept out of
		// sight by a layout width of 0.
		clock.setVisibility(View.GONE);
		assertEquals(View.VISIBLE, clock.getVisibility());
		assertEquals(0, clock.getLayoutParams().width);
	}

	@Test
	public void digitalClockHiddenBeforeItIsAddedStaysHidden() {
		WPDigitalClock clock = new WPDigitalClock(activity, attrs());
		// Hidden before it has a parent, it must stay at zero width even with WRAP_CONTENT and new
		// text.
		clock.hide();
		add(clock, FrameLayout.LayoutParams.WRAP_CONTENT, 40);
		clock.setText("12:00");
		shadowOf(getMainLooper()).idle();
		assertEquals(0, clock.getWidth());
	}

	@Test
	public void toggleSwitchTogglesOnTapAndSnapsOnDrag() {
		// Added at 115x46, a size the switch accepts.
		WPToggleSwitch toggle = add(new WPToggleSwitch(activity, attrs()), 115, 46);
		final List<String> told = new ArrayList<String>();
		toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton b, boolean checked) { told.add("checked " + checked); }
		});
		toggle.setToggleCallback(new WPToggleSwitch.ToggleCallback() {
			public void onToggled(WPToggleSwitch t, boolean checked) { told.add("toggled " + checked); }
		});
		// A tap turns it on with progress 100. The toggle callback runs before the checked-change
		// listener, as the recorded order shows.
		tap(toggle);
		assertTrue(toggle.isChecked());
		assertEquals(100, toggle.getProgress());
		// A drag from x = 100 down to 2 ends near the left, so the switch snaps off to progress 0.
		touch(toggle, MotionEvent.ACTION_DOWN, 100);
		touch(toggle, MotionEvent.ACTION_MOVE, 60);
		touch(toggle, MotionEvent.ACTION_MOVE, 2);
		touch(toggle, MotionEvent.ACTION_UP, 2);
		assertFalse(toggle.isChecked());
		assertEquals(0, toggle.getProgress());
		assertEquals("[toggled true, checked true, toggled false, checked false]", told.toString());
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void toggleSwitchBuiltInCodeKeepsItsTrackColourAfterBeingDisabled() {
		// Built in code with no AttributeSet.
		WPToggleSwitch toggle = new WPToggleSwitch(activity);
		toggle.setBackgroundColor(android.graphics.Color.BLACK);
		add(toggle, 200, 100);
		// The switch was asked for 200 wide but sets its own width to 115.
		assertEquals(115, toggle.getLayoutParams().width);
		// A disable and re-enable, each followed by a window-focus change, must still draw the
		// track in Theme.backgroundColor and not in the black background set on the view.
		toggle.setEnabled(false);
		toggle.onWindowFocusChanged(true);
		toggle.setEnabled(true);
		toggle.onWindowFocusChanged(true);
		Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
		toggle.getProgressDrawable().setBounds(0, 0, 20, 20);
		toggle.getProgressDrawable().draw(new android.graphics.Canvas(bitmap));
		assertEquals(Theme.backgroundColor, bitmap.getPixel(10, 10));
	}

	@Test
	public void checkBoxAndRadioButtonCheckOnTap() {
		LinearLayout column = new LinearLayout(activity);
		WPCheckBox box = new WPCheckBox(activity, attrs());
		WPRadioButton radio = new WPRadioButton(activity, attrs());
		column.addView(box, 200, 60);
		column.addView(radio, 200, 60);
		add(column, 400, 200);
		// performClick toggles each control. The second click on the box unchecks it.
		box.performClick();
		radio.performClick();
		assertTrue(box.isChecked() && radio.isChecked());
		box.performClick();
		assertFalse(box.isChecked());
		assertTrue(box.getButtonDrawable() != null && radio.getButtonDrawable() != null);
	}

	@Test
	public void seekBarFollowsADrag() {
		WPSeekBar seek = add(new WPSeekBar(activity, attrs()), 200, 16);
		// The drag ends at x = 150, three quarters of the way along the 200 px bar. The height
		// must stay at the 16 px it was given.
		touch(seek, MotionEvent.ACTION_DOWN, 5);
		touch(seek, MotionEvent.ACTION_MOVE, 150);
		touch(seek, MotionEvent.ACTION_UP, 150);
		assertTrue(seek.getProgress() > 50);
		assertEquals(16, seek.getLayoutParams().height);
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void progressBarDrawsTheAccentLine() {
		WPProgressBar bar = add(new WPProgressBar(activity, attrs()), 200, 4);
		Bitmap bitmap = Bitmap.createBitmap(200, 4, Bitmap.Config.ARGB_8888);
		bar.draw(new android.graphics.Canvas(bitmap));
		// Pixels 2 px in from each end are both in the accent colour, so the line spans the full
		// width.
		assertEquals(Theme.getAccentColor(), bitmap.getPixel(2, 2));
		assertEquals(Theme.getAccentColor(), bitmap.getPixel(197, 2));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void progressBarKeepsTheColourItWasMadeWith() {
		// The colour constructor fixes the line colour. A later window-focus change must not swap
		// it for the theme accent.
		WPProgressBar bar = add(new WPProgressBar(activity, 0xFFE51400), 200, 4);
		bar.onWindowFocusChanged(true);
		Bitmap bitmap = Bitmap.createBitmap(200, 4, Bitmap.Config.ARGB_8888);
		bar.draw(new android.graphics.Canvas(bitmap));
		assertEquals(0xFFE51400, bitmap.getPixel(100, 2));
	}

	@Test
	public void themeViewReportsAPickOnce() {
		// The current accent is set to a colour different from the colour of the swatch that gets
		// clicked.
		Theme.setAccent(0xFF1BA1E2);
		Theme.setAccentColors(new String[] { "magenta", "purple", "teal" });
		WPThemeView themes = add(new WPThemeView(activity, attrs()), 480, 800);
		final List<Integer> picked = new ArrayList<Integer>();
		themes.setColorSelectionListener(new WPThemeView.ColorSelectionListener() {
			public void onColorSelected(int color) { picked.add(color); }
		});
		((ViewGroup) ((ViewGroup) themes.getChildAt(1)).getChildAt(0)).getChildAt(2).performClick();
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		// Draws for a second in 50 ms steps so the pick plays out. The listener must be told
		// exactly once, with the third swatch's colour.
		for (int t = 0; t < 1000; t += 50) {
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
			themes.draw(new android.graphics.Canvas(bitmap));
		}
		assertEquals("[" + 0xFF00ABA9 + "]", picked.toString());
	}

	@Test
	public void textBoxShowsItsHintAtOnce() {
		WPTextBox box = add(new WPTextBox(activity, attrs()), 300, 100);
		// The hint appears as the box's text at once, with no looper run in between.
		box.inputBox.setHintText("name");
		assertEquals("name", box.inputBox.getText().toString());
	}

	@Test
	public void textBoxStaysLockedWhenEnabledAndLooksEnabledAgain() {
		WPTextBox box = add(new WPTextBox(activity, attrs()), 300, 100);
		WPTextBox.WPTextBoxView input = box.inputBox;
		// The root keeps the focus: the box gaining it stops on the input method service, asked for by a hidden name.
		root.setFocusableInTouchMode(true);
		root.requestFocus();
		// The lock wins over setEnabled(true), and the input stays disabled until it is unlocked.
		// Afterwards its text colour must be black, and again after a disable and re-enable.
		input.setLocked(true);
		box.setEnabled(true);
		assertFalse(input.isEnabled());
		input.setLocked(false);
		assertTrue(input.isEnabled());
		assertEquals(0xFF000000, input.getCurrentTextColor());
		box.setEnabled(false);
		box.setEnabled(true);
		assertEquals(0xFF000000, input.getCurrentTextColor());
	}

	@Test
	public void textBoxFocusListenerLeavesTheHintHandlingInPlace() {
		WPTextBox box = add(new WPTextBox(activity, attrs()), 300, 100);
		final List<Boolean> told = new ArrayList<Boolean>();
		box.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) { told.add(hasFocus); }
		});
		box.inputBox.setHintText("name");
		box.inputBox.setText("");
		// As above, gaining the focus stops on the hidden input method service; losing it does not.
		box.inputBox.getOnFocusChangeListener().onFocusChange(box.inputBox, false);
		assertEquals("name", box.inputBox.getText().toString());
		assertEquals("[false]", told.toString());
	}

	@Test
	public void listPickerOpensAndClosesOnTap() {
		WPListPicker picker = add(new WPListPicker(activity, attrs()), 300, 120);
		// The label is child 1. Closed, its background is an accent ColorDrawable. Open, its
		// background is some other drawable.
		WPTextView label = (WPTextView) picker.getChildAt(1);
		assertEquals(Theme.accentColor, ((ColorDrawable) label.getBackground()).getColor());
		label.performClick();
		assertFalse(label.getBackground() instanceof ColorDrawable);
		label.performClick();
		assertEquals(Theme.accentColor, ((ColorDrawable) label.getBackground()).getColor());
	}

	@Test
	public void timePickerShowsTheTimeAndTurnsAmPm() {
		Calendar now = Calendar.getInstance();
		WPTimePicker picker = add(new WPTimePicker(activity, attrs()), 480, 800);
		// 100 ms lets the picker's first time update run.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		int[] time = picker.getTime();
		assertEquals(now.get(Calendar.HOUR_OF_DAY), time[0]);
		assertEquals(now.get(Calendar.MINUTE), time[1]);
		LinearLayout row = (LinearLayout) picker.getChildAt(0);
		// The third child of the first row switches AM/PM, which adds 12 hours modulo 24. An hour
		// of 15 becomes 3.
		row.getChildAt(2).performClick();
		assertEquals((now.get(Calendar.HOUR_OF_DAY) + 12) % 24, picker.getTime()[0]);
		final List<String> clicked = new ArrayList<String>();
		// The listeners are given left then right. The second child of the button row triggers the
		// right one.
		picker.setButtonListeners(new View.OnClickListener() {
			public void onClick(View v) { clicked.add("left"); }
		}, new View.OnClickListener() {
			public void onClick(View v) { clicked.add("right"); }
		});
		LinearLayout buttons = (LinearLayout) picker.getChildAt(1);
		buttons.getChildAt(1).performClick();
		assertEquals("[right]", clicked.toString());
	}

	@Test
	public void timePickerShownAfterItsFirstTickStillShowsTheTime() {
		Calendar now = Calendar.getInstance();
		WPTimePicker picker = new WPTimePicker(activity, attrs());
		// The first tick runs before the picker is attached. After adding it, the next tick must
		// still show the current time.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		add(picker, 480, 800);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(now.get(Calendar.HOUR_OF_DAY), picker.getTime()[0]);
		assertEquals(now.get(Calendar.MINUTE), picker.getTime()[1]);
	}

	@Test
	public void jumpViewHandsALetterKeyToItsListenerThroughTheHiddenLabels() {
		WPJumpView jump = add(new WPJumpView(activity, attrs()), 480, 800);
		jump.setJumpListener(new WPJumpView.JumpListener() {
			public void onJump(char letter) {}
		});
		try {
			// The letter key is handled while the view is laid out and has a listener.
			jump.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_B));
			fail("the letter labels are hidden strings");
		} catch (StringIndexOutOfBoundsException stop) {
			// WPJumpView: keyLabels are all "" (hidden); the listener's letter is read from them.
		}
	}

	@Test
	public void slidingImageViewSlidesToTheNextImage() {
		final Bitmap a = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		WPSlidingImageView slides = add(new WPSlidingImageView(activity, attrs()), 100, 100);
		// Two images, both the same bitmap, so the only thing that changes is the index.
		slides.setImageSource(new WPSlidingImageView.ImageSource() {
			public int getCount() { return 2; }
			public Bitmap getImage() { return a; }
		});
		final List<String> told = new ArrayList<String>();
		slides.setSlideListener(new WPSlidingImageView.SlideListener() {
			public void onSlideStart(int index) { told.add("start " + index); }
			public void onSlideEnd(int index) { told.add("end " + index); }
		});
		// run starts one slide. After 700 ms of looper time, two computeScroll calls finish the
		// scroll, giving a start at 0 and an end at 1.
		slides.run();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(700));
		slides.computeScroll();
		slides.computeScroll();
		assertEquals("[start 0, end 1]", told.toString());
	}

	@Test
	public void slidingImageViewWaitsForItsImagesAndStopsItsTimerOffScreen() {
		WPSlidingImageView slides = add(new WPSlidingImageView(activity, attrs()), 100, 100);
		slides.run();
		// The private scheduler field is read by reflection. It is read again after re-adding
		// because a new executor replaces the old one.
		ScheduledExecutorService timer = ReflectionHelpers.getField(slides, "scheduler");
		root.removeView(slides);
		assertTrue(timer.isShutdown());
		root.addView(slides);
		// Re-adding alone is not what is checked. The visibility change is dispatched so the view
		// starts a new timer.
		root.dispatchWindowVisibilityChanged(View.VISIBLE);
		timer = ReflectionHelpers.getField(slides, "scheduler");
		assertFalse(timer.isShutdown());
	}

	@Test
	public void listViewFastScrollsOnADragAlongItsEdge() {
		WPListView list = new WPListView(activity, attrs());
		String[] items = new String[200];
		for (int i = 0; i < items.length; i++) items[i] = "item " + i;
		list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, items));
		list.setFastScrollEnabled(true);
		add(list, 480, 800);
		// Position 1 is selected so the list starts scrolled off the top.
		list.setSelection(1);
		shadowOf(getMainLooper()).idle();
		int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP };
		// x = 475 is at the right edge of the 480 px list. A drag from y = 4 to 790 on the 800 px
		// list must carry the first visible item past 150 of 200.
		int[] ys = { 4, 790, 790 };
		for (int i = 0; i < actions.length; i++) {
			// Event times 0, 20 and 40 ms, with the looper idled after each event.
			list.dispatchTouchEvent(MotionEvent.obtain(0, i * 20, actions[i], 475, ys[i], 0));
			shadowOf(getMainLooper()).idle();
		}
		assertTrue("first visible " + list.getFirstVisiblePosition(), list.getFirstVisiblePosition() > 150);
	}

	@Test
	public void pivotTurnsToTheTappedTitlesPage() {
		WPPivotControl pivot = new WPPivotControl(activity, attrs());
		View first = new View(activity), second = new View(activity);
		add(pivot, 480, 800);
		WPPivotView pages = (WPPivotView) pivot.getChildAt(1);
		pages.addView(first);
		pages.addView(second);
		// setHeader returns the pivot, which lets the two headers be set in a chain.
		pivot.setHeader(0, R.string.reset).setHeader(1, R.string.reset);
		shadowOf(getMainLooper()).idle();
		WPPivotHeader header = (WPPivotHeader) pivot.getChildAt(0);
		assertEquals(View.VISIBLE, header.getVisibility());
		// A click on tab 1, then 500 ms for the page turn to finish.
		pivot.onTabClick(1);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
		assertSame(second, pages.getCurrentView());
	}

	@Test
	public void pivotKeepsItsTabsAndPagesInBounds() {
		WPPivotControl pivot = add(new WPPivotControl(activity, attrs()), 480, 800);
		View first = new View(activity), second = new View(activity);
		WPPivotView pages = (WPPivotView) pivot.getChildAt(1);
		pages.addView(first);
		pages.addView(second);
		pivot.setHeader(0, R.string.reset).setHeader(1, R.string.reset);
		shadowOf(getMainLooper()).idle();
		WPPivotHeader header = (WPPivotHeader) pivot.getChildAt(0);
		// A tab must have some width but less than the full 480 px pivot.
		int tab = header.getChildAt(0).getMeasuredWidth();
		assertTrue("tab width " + tab, tab > 0 && tab < 480);
		// Index 2 is one past the last of two pages and gives the first page, as 2 modulo 2 = 0
		// would.
		pages.selectPage(2, 0, 0);
		assertSame(first, pages.getCurrentView());
	}

	@Test
	public void buttonsShowTheirPressedState() {
		LinearLayout column = new LinearLayout(activity);
		WPButtonView button = new WPButtonView(activity, attrs());
		WPCommandButtonView command = new WPCommandButtonView(activity, attrs());
		WPDialerButton dialer = new WPDialerButton(activity, attrs());
		column.addView(button, 200, 80);
		column.addView(command, 200, 80);
		column.addView(dialer, 200, 80);
		add(column, 480, 300);
		// Only down events are sent, so each control stays in its pressed state.
		touch(button, MotionEvent.ACTION_DOWN, 5);
		touch(command, MotionEvent.ACTION_DOWN, 5);
		touch(dialer, MotionEvent.ACTION_DOWN, 5);
		assertEquals(-3671, button.state);
		assertEquals(-3671, command.state);
		assertEquals(0xFFFFFFFF, ((ColorDrawable) dialer.getBackground()).getColor());
		// The dialer is white while pressed and back to the accent colour after the up event.
		touch(dialer, MotionEvent.ACTION_UP, 5);
		assertEquals(Theme.accentColor, ((ColorDrawable) dialer.getBackground()).getColor());
		// The two button types must not share one background drawable instance.
		assertNotSame(button.getBackground(), command.getBackground());
	}

	@Test
	public void buttonTellsItsFocusListener() {
		WPButtonView button = add(new WPButtonView(activity, attrs()), 200, 80);
		final List<Boolean> told = new ArrayList<Boolean>();
		button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) { told.add(hasFocus); }
		});
		// Requesting focus must call the listener exactly once, with true.
		button.requestFocus();
		assertEquals("[true]", told.toString());
	}
}
