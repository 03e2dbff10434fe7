/*
 * Drives each settings screen under Robolectric through clicks on HomeActivity, as a user would.
 * setUp registers a receiver for the refresh action on the in-process BroadcastRegistry and
 * collects every refresh into a list, so each test can count the refreshes one control sends.
 * openFromHome builds a fresh home, clicks an entry and returns the launched activity's controller
 * before any lifecycle step, leaving the lifecycle to the test. Values written by controls are
 * read back through the AppSettings singleton.
 */
package com.taltelio.android.wp7bar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import broadcast.BroadcastRegistry;
import theme.Theme;

import com.taltelio.android.wp7barfree.AccessibleBarService;
import com.taltelio.android.wp7barfree.R;

/**
 * The settings screens as the user reaches them: home opens each one (behind the
 * integrity check, which finishes every screen here), a control writes its setting
 * through AppSettings and, where the screen says so, sends the refresh broadcast
 * that the bar service listens to on the BroadcastRegistry.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private Context app;
	private AppSettings settings;
	/**
	 * Filled by the receiver registered in setUp; tests assert its size to count the refresh
	 * broadcasts a single control sends.
	 */
	private final ArrayList<Intent> refreshes = new ArrayList<Intent>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		settings = AppSettings.getInstance(app);
		// The receiver is registered on BroadcastRegistry rather than the Context, so only
		// broadcasts sent through that registry are counted.
		BroadcastRegistry.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				refreshes.add(intent);
			}
		}, new IntentFilter(StatusBarEventManager.refreshAction));
	}

	/** Opens home, clicks one of its entries and returns the screen it starts, created. */
	private ActivityController<? extends Activity> openFromHome(int entry) throws Exception {
		// setup() runs create, start and resume, so listeners wired in any of those steps are
		// active before the click.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(entry).performClick();
		Intent started = Shadows.shadowOf(home).getNextStartedActivity();
		assertNotNull(started);
		// The caller picks the lifecycle: most tests call setup(), while the icon screen stops
		// after resume because it is not laid out.
		return Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started);
	}

	@Test
	public void homeOpensScreensStartsBarAndKeepsAutoStartAndBackup() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		// Home is already finishing here, and the clicks that follow rely on its views still
		// responding after finish.
		assertTrue(home.isFinishing());
		int[] entries = { R.id.home_faq, R.id.home_icons, R.id.home_battery, R.id.home_advanced };
		Class<?>[] screens = { TutorialActivity.class, IconActivity.class, BatteryActivity.class, AdvancedActivity.class };
		// entries and screens are parallel arrays: entries[i] must launch screens[i], so adding an
		// entry means adding its screen at the same index.
		for (int i = 0; i < entries.length; i++) {
			home.findViewById(entries[i]).performClick();
			assertEquals(screens[i].getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}

		ShadowApplication shadowApp = Shadows.shadowOf(RuntimeEnvironment.getApplication());
		while (shadowApp.getNextStartedService() != null);
		home.findViewById(R.id.home_start).performClick();
		// Only the component is compared, so a different action or different extras on the start
		// intent still pass.
		assertEquals(AccessibleBarService.createBarServiceIntent(app).getComponent(), shadowApp.getNextStartedService().getComponent());

		CompoundButton autoStart = (CompoundButton) home.findViewById(R.id.home_autostart);
		autoStart.performClick();
		// The stored setting is checked against whatever state the click leaves, so the test does
		// not depend on the switch's initial value.
		assertEquals(autoStart.isChecked(), settings.isAutoStart());

		home.findViewById(R.id.home_export).performClick();
		// Import is enabled exactly when a backup exists after the export click, whether or not
		// the export succeeded in this environment.
		assertEquals(AppSettings.hasBackup(), home.findViewById(R.id.home_import).isEnabled());

		// A long press on the screen opens the changelog.
		home.findViewById(R.id.root).performLongClick();
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		// The restart after an import relaunches the launcher in a fresh task.
		new AppRestarter(home).restartApp();
		Intent restart = shadowApp.getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void faqShowsTheAnswerUnderItsQuestion() throws Exception {
		TutorialActivity faq = (TutorialActivity) openFromHome(R.id.home_faq).setup().get();
		ExpandableListView list = faq.getExpandableListView();
		String[] answers = faq.getResources().getStringArray(R.array.faq_answers);
		// Before any expansion, child views map one-to-one to groups, so view 1 is the second
		// question's header.
		assertEquals(faq.getResources().getStringArray(R.array.faq_questions)[1],
				((TextView) list.getChildAt(1)).getText().toString());

		// Clicking group 1 expands it, and its single answer row becomes view 2, directly under
		// its header.
		list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
		ShadowLooper.idleMainLooper();
		assertTrue(list.isGroupExpanded(1));
		assertEquals(Html.fromHtml(answers[1]).toString(), ((TextView) list.getChildAt(2)).getText().toString());
		// The row shows the HTML-rendered text, while the adapter keeps the raw answer string.
		assertEquals(answers[1], list.getExpandableListAdapter().getChild(1, 0));
	}

	@Test
	public void iconRowTogglesItsIconAndRefreshesTheBar() throws Exception {
		// Not laid out: the rows' inflater is asked for under a hidden service name (IconActivity 572).
		IconActivity icons = (IconActivity) openFromHome(R.id.home_icons).create().start().resume().get();
		// The first boolean key is the setting behind list row 0, the row clicked below.
		String key = AppSettings.getBooleanKeys().get(0);
		View row = LayoutInflater.from(icons).inflate(R.layout.color_item, null);
		((Checkable) row.findViewById(R.id.item_check)).setChecked(settings.getBoolean(key, true));

		ListView list = icons.getListView();
		// The inflated row is passed as the clicked view because the unlaid list has no children
		// of its own.
		list.performItemClick(row, 0, 0);
		ShadowLooper.idleMainLooper();
		assertFalse(settings.getBoolean(key, true));
		// One toggle sends exactly one refresh broadcast.
		assertEquals(1, refreshes.size());
	}

	@Test
	public void batteryToggleWritesItsSettingAndRefreshesTheBar() throws Exception {
		BatteryActivity battery = (BatteryActivity) openFromHome(R.id.home_battery).setup().get();
		// The spinners select the stored value's index.
		assertEquals(0, ((Spinner) battery.findViewById(R.id.position)).getSelectedItemPosition());
		assertEquals(0, ((Spinner) battery.findViewById(R.id.style)).getSelectedItemPosition());

		// This control writes the right-aligned flag, and one refresh follows it.
		battery.findViewById(R.id.battery_ten).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(settings.isRightAligned());
		assertEquals(1, refreshes.size());
	}

	@Test
	public void advancedToggleWritesItsSettingAndThemePageSwitchesTheme() throws Exception {
		AdvancedActivity advanced = (AdvancedActivity) openFromHome(R.id.home_advanced).setup().get();
		CompoundButton pullClock = (CompoundButton) advanced.findViewById(R.id.pull_clock);
		pullClock.performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(pullClock.isChecked(), settings.isWidgetEnabled());
		assertEquals(1, refreshes.size());

		// Theme page: the selected theme opens the choice; the other one switches to it.
		advanced.findViewById(R.id.text_theme_selected).performClick();
		// Clicking the selected theme shows the theme choice panel; choosing the other theme hides
		// it again.
		assertEquals(View.VISIBLE, advanced.findViewById(R.id.linearlayout_theme_background_selected).getVisibility());
		boolean primaryBar = settings.isPrimaryBar();
		advanced.findViewById(R.id.text_theme_light).performClick();
		assertEquals(!primaryBar, Theme.isDark());
		assertEquals(View.GONE, advanced.findViewById(R.id.linearlayout_theme_background_selected).getVisibility());
	}

	@Test
	public void accentPickWritesTheAccentFromAPaletteThatDoesNotGrow() throws Exception {
		AdvancedActivity advanced = (AdvancedActivity) openFromHome(R.id.home_advanced).setup().get();
		// Window focus is delivered twice to show that the palette is filled only once: its size
		// stays at the accent_colors count plus 2.
		advanced.onWindowFocusChanged(true);
		advanced.onWindowFocusChanged(true);
		int palette = app.getResources().getStringArray(R.array.accent_colors).length + 2;
		assertEquals(palette, Theme.getColors().size());

		// The accent link cannot start it here: the integrity check has finished the advanced screen.
		AccentActivity accent = Robolectric.buildActivity(AccentActivity.class).setup().get();
		assertEquals(palette, Theme.getColors().size());
		int red = 0xFFE51400;
		ArrayList<View> found = new ArrayList<View>();
		// The colour tile is found by its label text, and the clickable item is the label's parent
		// view.
		accent.findViewById(R.id.themeview).findViewsWithText(found, "Red", View.FIND_VIEWS_WITH_TEXT);
		((View) found.get(0).getParent()).performClick();
		// Idling for two seconds runs delayed work posted by the click, after which the accent is
		// stored and the screen finishes.
		ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
		assertEquals(red, settings.getBackgroundColor());
		assertEquals(red, Theme.getAccentColor());
		assertTrue(accent.isFinishing());
	}
}
