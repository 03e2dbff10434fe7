/*
 * Hosts an advanced-settings screen as a two-page pivot (advanced options and theme), where each
 * checkbox is loaded from an AppSettings getter and writes back through its own listener field,
 * some of them also broadcasting a refresh intent. The theme page is built by setupThemeViews,
 * which caches its views lazily and is re-run from onCreate, onStart, regained window focus and
 * the theme toggle, with updateThemeLabels and updateTheme repainting labels and colors from the
 * stored settings. onAttachedToWindow plays an entry rotation of the pivot; finish plays the
 * reverse and only ends the activity through finishNow when that animation completes. Help texts
 * are opened by id through showDialogSafely and built in onCreateDialog.
 */
package com.taltelio.android.wp7bar;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.app.WPAlertDialog;
import com.taltelio.android.wp7ui.widget.ScrollView;
import com.taltelio.android.wp7ui.widget.WPPivotControl;
import com.taltelio.android.wp7ui.widget.WPTextView;
import broadcast.BroadcastRegistry;
import theme.Theme;

/**
  * A separate activity for advanced settings.
  */
public final class AdvancedActivity extends WPActivity {

	public static final String simpleName = AdvancedActivity.class.getSimpleName();
	public static final String packageName = AdvancedActivity.class.getPackage().getName();

	/**
	 * Dialog ids passed to showDialogSafely and matched in onCreateDialog's switch; each value
	 * must stay distinct or two help buttons would open the same dialog.
	 */
	private static final int DIALOG_COLOR_PICKER_ACCENT = 1984;
	private static final int DIALOG_LOCK_HACK_HELP = 3968;
	private static final int DIALOG_PULL_CLOCK_HELP = 7936;
	private static final int DIALOG_SIGNALSENSE_HELP = 15872;
	private static final int DIALOG_REPORTING_HELP = 31744;
	private static final int DIALOG_NOTIFIER_HELP = 63488;
	private static final int DIALOG_RECENT_APPS_HIDE_MORE_HELP = 126976;

	/** Dialogs removed whenever the theme changes or a dialog is dismissed. */
	private static final int[] dialogIds = new int[] {};

	/**
	 * Page container with header 0 for advanced and header 1 for theme; it is the target of both
	 * the entry and exit animations.
	 */
	private WPPivotControl pivot;

	private BroadcastRegistry broadcastHelper;
	private AppSettings settings;

	private EditText heightInput;
	private View
	lightBatteryWarning,
	backgroundColorPreference,
	notifier,
	dataWifiHide,
	signalSense,
	reporting,
	pullClock,
	lockHack,
	appAnims,
	batteryContent,
	accentSelectedView,
	notificationToggle,
	themeBackgroundLayout,
	themeBackgroundSelectedLayout;
	private TextView
	themeSelectedText,
	themeDarkText,
	themeLightText,
	accentSelectedText;

	/** Finishes the activity when clicked. */
	private final View.OnClickListener finishClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View v) {
			finish();
		}
	};
	
	/**
	 * Flips the theme: the new dark value is the negation of isPrimaryBar, stored with setGlowing
	 * and pushed into Theme, then the theme views, colors and labels are rebuilt from settings and
	 * the picker collapses back to the single selected row.
	 */
	private final View.OnClickListener themeToggleListener = new View.OnClickListener() {
		
		@Override
		public final void onClick(View v) {
			
			final boolean dark = !settings.isPrimaryBar();
			settings.setGlowing(dark);
			Theme.setDark(dark);
			for (int id : dialogIds) {
				try {
					AdvancedActivity.this.removeDialog(id);
				} catch (Throwable ignored) {}
			}

			setupThemeViews();
			updateTheme();
			updateThemeLabels();
			themeBackgroundLayout.setVisibility(View.VISIBLE);
			themeBackgroundSelectedLayout.setVisibility(View.GONE);
		}
	};

	// Set to false when memory is low and we can't animate.
	private boolean animationsEnabled = true;
	/**
	 * Set while the exit animation runs so repeated finish calls are ignored until its end
	 * listener clears it.
	 */
	private boolean animatingFinish = false;
	private boolean finishRequested = false;
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onCreate(Bundle state) {
		
		// Window flags and requestWindowFeature must run before setContentView, and the dark flag
		// is handed to Theme before the layout is inflated.
		IntegrityChecker.enforceIntegrity(this);
		statusBarEnabled = false;

		settings = AppSettings.getInstance(this.getApplicationContext());
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(state);
		Theme.setDark(settings.isPrimaryBar());
		setContentView(R.layout.advanced_config);
		this.pivot = (WPPivotControl) findViewById(R.id.homePivot);
		pivot.reset();
		pivot.clearHeaders();
		pivot.setHeader(0, R.string.advanced)
		.setHeader(1, R.string.theme);

		// Briefly points at the layout root so updateTheme can paint it and the long-click
		// listener can be attached, then is reassigned to the battery content view used for the
		// touch listener and drawing cache.
		this.batteryContent = findViewById(R.id.root);
		updateTheme();
		HomeActivity.setLongClickListener(batteryContent);
		batteryContent = findViewById(R.id.battery_content);
		// With animations on, the pivot starts rotated 90 degrees about its top edge so it is
		// edge-on until onAttachedToWindow turns it to 0; API 11 and later set this on the view
		// directly, older releases go through an AnimatorProxy.
		if (settings.isAnimationEnabled()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				pivot.setRotationY(90.0f);
				pivot.setPivotY(0.0f);
			} else {
				try {
					final AnimatorProxy animProxy = AnimatorProxy.wrap(pivot);
					if (animProxy != null) {
						animProxy.setPivotY(0.0f);
						animProxy.setRotationY(90.0f);
					}
				} catch (Throwable ignored) {}
			}
		}
        
		// Keeps the animation drawing cache; the cast is guarded because the found view may not be
		// a ViewGroup.
		try {
			((ViewGroup) batteryContent).setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		} catch (Throwable ignored) {}
		notificationToggle = findViewById(R.id.notification_toggle);
		pullClock = findViewById(R.id.pull_clock);
		heightInput = (EditText) findViewById(R.id.height);
		backgroundColorPreference = findViewById(R.id.background_color_preference);
		appAnims = findViewById(R.id.app_anims);
		lockHack = findViewById(R.id.lock_hack);
		dataWifiHide = findViewById(R.id.data_wifi_hide);
		signalSense = findViewById(R.id.signalsense);
		reporting = findViewById(R.id.reporting);
		notifier = findViewById(R.id.notifier);
		{
			View recentAppsExclude, recentAppsHide;
			recentAppsHide = findViewById(R.id.recent_apps_hide);
			// The recent-apps row's parent is made visible only on Honeycomb (API 11) or later;
			// below that it keeps its layout visibility.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && recentAppsHide != null) {
				if (recentAppsHide.getParent() != null) {
					try {
						((ViewGroup) recentAppsHide.getParent()).setVisibility(View.VISIBLE);
					} catch (Throwable ignored) {}
				}
			}
			// The instanceof checks also cover a missing view, since null is never an instance, so
			// absent rows are skipped instead of throwing.
			if (recentAppsHide instanceof Checkable) ((Checkable) recentAppsHide).setChecked(settings.isAutoRotate());
			if (recentAppsHide instanceof CompoundButton) ((CompoundButton) recentAppsHide).setOnCheckedChangeListener(recentAppsHideListener);
			recentAppsExclude = findViewById(R.id.recent_apps_exclude);
			if (recentAppsExclude != null) {
				if (recentAppsExclude instanceof Checkable) ((Checkable) recentAppsExclude).setChecked(settings.isStatusBarVisible());
				if (recentAppsExclude instanceof CompoundButton) ((CompoundButton) recentAppsExclude).setOnCheckedChangeListener(recentAppsExcludeListener);
			}
		}
		findViewById(R.id.icon).setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				finish();
			}
		});
		View notificationSwipeHelp = findViewById(R.id.notification_swipe_help);
		if (notificationSwipeHelp != null) notificationSwipeHelp.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				// The notification swipe help link opens the lock hack help text.
				showDialogSafely(DIALOG_LOCK_HACK_HELP);
			}
		});
		View recentAppsHideMore = findViewById(R.id.recent_apps_hide_more);
		if (recentAppsHideMore != null) recentAppsHideMore.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showDialogSafely(DIALOG_RECENT_APPS_HIDE_MORE_HELP);
			}
		});
		View pullClockMore = findViewById(R.id.pull_clock_more);
		if (pullClockMore != null) pullClockMore.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showDialogSafely(DIALOG_PULL_CLOCK_HELP);
			}
		});

		View signalsenseMore = findViewById(R.id.signalsense_more);
		if (signalsenseMore != null) signalsenseMore.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showDialogSafely(DIALOG_SIGNALSENSE_HELP);
			}
		});
		View reportingMore = findViewById(R.id.reporting_more);
		if (reportingMore != null) reportingMore.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showDialogSafely(DIALOG_REPORTING_HELP);
			}
		});
		View notifierMore = findViewById(R.id.notifier_more);
		if (notifierMore != null) notifierMore.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				showDialogSafely(DIALOG_NOTIFIER_HELP);
			}
		});
		View iconButton = findViewById(R.id.icon);
		// Replaces the icon listener set earlier with the shared finishClickListener; both end up
		// in the animated finish.
		if (iconButton != null) iconButton.setOnClickListener(finishClickListener);
		try {
			((ViewGroup) batteryContent).setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		} catch (Throwable ignored) {}
        
		heightInput.setTextColor(0xFF000000);
		// The stored height is written before the watcher is attached, so filling the field does
		// not save the value back or broadcast.
		heightInput.setText(Integer.toString(settings.getStatusBarHeight()));
		heightInput.addTextChangedListener(heightWatcher);
		setupThemeViews();

		// Checked states are set before the listeners below are attached, so loading the stored
		// values does not fire the setters; swapping the two blocks would rewrite every setting on
		// each open.
		if (notificationToggle instanceof Checkable) ((Checkable) notificationToggle).setChecked(settings.isDarkTheme());
		if (pullClock instanceof Checkable) ((Checkable) pullClock).setChecked(settings.isWidgetEnabled());
		if (dataWifiHide instanceof Checkable) ((Checkable) dataWifiHide).setChecked(settings.isGlowing());
		if (appAnims instanceof Checkable) ((Checkable) appAnims).setChecked(settings.isAnimationEnabled());
		if (lockHack instanceof Checkable) ((Checkable) lockHack).setChecked(settings.isRippleEnabled());
		if (signalSense instanceof Checkable) ((Checkable) signalSense).setChecked(settings.isSecondaryBar());
		if (reporting instanceof Checkable) ((Checkable) reporting).setChecked(settings.isLeftAligned());
		if (notifier instanceof Checkable) ((Checkable) notifier).setChecked(settings.isRightAligned());

		if (reporting instanceof CompoundButton) ((CompoundButton) reporting).setOnCheckedChangeListener(reportingListener);
		if (signalSense instanceof CompoundButton) ((CompoundButton) signalSense).setOnCheckedChangeListener(signalSenseListener);
		if (notificationToggle instanceof CompoundButton) ((CompoundButton) notificationToggle).setOnCheckedChangeListener(notificationListener);
		if (pullClock instanceof CompoundButton) ((CompoundButton) pullClock).setOnCheckedChangeListener(pullClockListener);
		if (appAnims instanceof CompoundButton) ((CompoundButton) appAnims).setOnCheckedChangeListener(appAnimsListener);
		if (lockHack instanceof CompoundButton) ((CompoundButton) lockHack).setOnCheckedChangeListener(lockHackListener);
		if (dataWifiHide instanceof CompoundButton) ((CompoundButton) dataWifiHide).setOnCheckedChangeListener(dataWifiListener);
		if (notifier instanceof CompoundButton) ((CompoundButton) notifier).setOnCheckedChangeListener(notifierListener);

		// The color row shows the stored getOpacity value as its background and opens the color
		// picker dialog on click.
		backgroundColorPreference.setBackgroundColor(settings.getOpacity());
		backgroundColorPreference.setOnClickListener(accentDialogClickListener);
	}
	
	/**
	 * Paints the whole window: black background with white text when isPrimaryBar is true, white
	 * with black text otherwise, then refreshes the accent swatch and name if those views have
	 * been cached.
	 */
	private final void updateTheme() {

		final boolean theme = settings.isPrimaryBar();
		if (batteryContent != null) {
			View batteryContentView = batteryContent.getRootView();
			if (theme) {
				batteryContentView.setBackgroundColor(0xFF000000);
				HomeActivity.applyTextColor(batteryContentView, 0xFFFFFFFF);
			}
			else {
				if (batteryContent != null) {
					batteryContentView.setBackgroundColor(0xFFFFFFFF);
					HomeActivity.applyTextColor(batteryContentView, 0xFF000000);
				}
			}
		}

		if (accentSelectedView != null) accentSelectedView.setBackgroundColor(settings.getBackgroundColor());
		if (accentSelectedText != null) accentSelectedText.setText(Theme.getAccentName());
	}

	/**
	 * Safe to call repeatedly: views are looked up only while their fields are still null, while
	 * listeners and texts are set again on every call.
	 */
	private final void setupThemeViews() {

		final Resources res = getResources();
		Theme.setAccentColors(res.getStringArray(R.array.accent_colors));
		Theme.addColor(0xFF000000, getString(R.string.black));
		Theme.addColor(0xFFFFFFFF, getString(R.string.white));

		boolean isPrimaryBar = settings.isPrimaryBar();
		final int accentColor = settings.getBackgroundColor();
		// Masking with 0xFFFFFF drops the alpha byte, for example 0xFF1BA1E2 becomes 0x1BA1E2,
		// before the color is formatted and wrapped into the HTML passed to Html.fromHtml.
		final String colorHex = String.format(StringDecoder2.decode(""), accentColor & 0xFFFFFF);
		final String themeDescColor = new StringBuilder(StringDecoder2.decode(""))
		.append(colorHex)
		.append(StringDecoder2.decode(""))
		.append(res.getString(R.string.accentcolor).toLowerCase())
		.append(StringDecoder2.decode(""))
		.toString();
		
		((TextView) findViewById(R.id.text_theme_description)).setText(Html.fromHtml(
				String.format(
						res.getString(R.string.theme_description),
						themeDescColor
						)));

		if (lightBatteryWarning == null) {
			lightBatteryWarning = findViewById(R.id.light_battery_warning);
		}
		// The warning is only switched on here; updateThemeLabels below sets it on or off from the
		// same flag.
		if (!isPrimaryBar) {
			lightBatteryWarning.setVisibility(View.VISIBLE);
		}

		if (accentSelectedView == null) {
			accentSelectedView = findViewById(R.id.view_accent_selected);
		}
		accentSelectedView.setBackgroundColor(accentColor);
		
		if (accentSelectedText == null) {
			accentSelectedText = ((TextView) findViewById(R.id.text_accent_selected));
		}
		accentSelectedText.setText(Theme.getAccentName());
		
		if (themeSelectedText == null) {
			themeSelectedText = (TextView) findViewById(R.id.text_theme_selected);
		}
		
		if (themeDarkText == null) {
			themeDarkText = (TextView) findViewById(R.id.text_theme_dark);
		}
		
		if (themeLightText == null) {
			themeLightText = (TextView) findViewById(R.id.text_theme_light);
		}

		findViewById(R.id.linearlayout_theme_accent).setOnClickListener(new HomeActivity.ActivityClickListener(AccentActivity.class, this));
		updateThemeLabels();
		
		if (themeBackgroundLayout == null) {
			themeBackgroundLayout = findViewById(R.id.linearlayout_theme_background);
		}
		if (themeBackgroundSelectedLayout == null) {
			themeBackgroundSelectedLayout = findViewById(R.id.linearlayout_theme_background_selected);
		}
		
		// Tapping the selected theme expands the picker by hiding the collapsed row and showing
		// the two choices.
		themeSelectedText.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				
				settings.isPrimaryBar();
				themeBackgroundLayout.setVisibility(View.GONE);
				themeBackgroundSelectedLayout.setVisibility(View.VISIBLE);
			}
		});
		
		// Any touch down on the content collapses an open picker; returning false lets the touch
		// carry on to the other views.
		batteryContent.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					settings.isPrimaryBar();
					if (themeBackgroundLayout.getVisibility() != View.VISIBLE) {
						themeBackgroundLayout.setVisibility(View.VISIBLE);
						themeBackgroundSelectedLayout.setVisibility(View.GONE);
					}
				}
				return false;
			}
		});
		
		// The first choice always holds the current theme, so tapping it only collapses the
		// picker.
		themeDarkText.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(View v) {
				themeBackgroundLayout.setVisibility(View.VISIBLE);
				themeBackgroundSelectedLayout.setVisibility(View.GONE);
			}
		});
		
		// The second choice always holds the opposite theme, so tapping it toggles.
		themeLightText.setOnClickListener(themeToggleListener);
	}
	
	/**
	 * Orders the labels from isPrimaryBar: when true the selected text and first choice read dark
	 * and the second reads light, otherwise the reverse; the first choice is tinted with the
	 * accent color and the light-theme warning shows only for the light case.
	 */
	private final void updateThemeLabels() {
		
		if (settings.isPrimaryBar()) {
			themeSelectedText.setText(R.string.dark);
			themeDarkText.setText(R.string.dark);
			themeLightText.setText(R.string.light);
			lightBatteryWarning.setVisibility(View.GONE);
		} else {
			themeSelectedText.setText(R.string.light);
			themeDarkText.setText(R.string.light);
			themeLightText.setText(R.string.dark);
			lightBatteryWarning.setVisibility(View.VISIBLE);
		}
		
		themeDarkText.setTextColor(settings.getBackgroundColor());
	}

	/** Notifies listeners that the settings have changed. */
	private final void broadcastState() {
		if (broadcastHelper == null) {
			broadcastHelper = BroadcastRegistry.getInstance(this);
		}
		broadcastHelper.sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
	}
	
	/** Sets the boolean that indicates we're low on memory. */
	@Override
	public final void onLowMemory() {
		// Once low memory is reported, finish skips the exit animation and goes straight to
		// finishNow.
		animationsEnabled = false;
		super.onLowMemory();
	}
	
	@Override
	public final void finish() {
		// Ignored while the exit animation runs or once the activity is already finishing, so
		// double taps do not start a second animation.
		if (!animatingFinish && !isFinishing()) {

			finishRequested = true;
			if (animationsEnabled && (settings != null) && settings.isAnimationEnabled()) {

				ObjectAnimator animRotate = ObjectAnimator.ofFloat(
						pivot,
						StringDecoder2.decode(""),
						0.0f, -90.0f);
				ObjectAnimator animateImage = ObjectAnimator.ofFloat(
						findViewById(R.id.fauxActionBar),
						StringDecoder2.decode(""),
						1.0f, 0.0f);
				ObjectAnimator animateLine = ObjectAnimator.ofFloat(
						findViewById(R.id.divider),
						StringDecoder2.decode(""),
						1.0f, 0.0f);
				ObjectAnimator animateWords = ObjectAnimator.ofFloat(
						pivot,
						StringDecoder2.decode(""),
						1.0f, 0.0f);
				// Only the rotation carries the end listener; since all four animators share the
				// set's 500 ms duration, its end hides the pivot and really finishes the activity.
				animRotate.addListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						animatingFinish = false;
						pivot.setVisibility(View.GONE);
						AdvancedActivity.this.finishNow();
					}
				});

				AnimatorSet s = new AnimatorSet();
				s.setDuration(500);
				s.setInterpolator(new AccelerateInterpolator());
				s.playTogether(animateLine, animateWords, animateImage, animRotate);
				s.start();
				// Set right after start so a finish call arriving mid-animation is rejected by the
				// guard above.
				animatingFinish = true;
			} else {
				// Without animations the activity ends at once through the superclass, skipping
				// this class's transition override.
				super.finishNow();
			}
		}
	}
	
	@Override
	public final void finishNow() {
		super.finishNow();
		// A zero transition replaces the system window animation, because the exit has already
		// been drawn by this class.
		overridePendingTransition(0, 0);
	}
	
	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Mirrors the exit: the pivot turns from 90 to 0 degrees while a second property goes from
		// 0 to 1, over 500 ms decelerating.
		if ((settings != null) && settings.isAnimationEnabled()) {

			ObjectAnimator animRotate = ObjectAnimator.ofFloat(
					pivot,
					StringDecoder2.decode(""),
					90.0f, 0.0f);
			ObjectAnimator animateWords = ObjectAnimator.ofFloat(
					pivot,
					StringDecoder2.decode(""),
					0.0f, 1.0f);

			AnimatorSet s = new AnimatorSet();
			s.setDuration(500);
			s.setInterpolator(new DecelerateInterpolator());
			s.playTogether(animateWords, animRotate);
			s.start();
		}
	}

	/**
	 * Shared by every help dialog's button: dismisses the dialog, then removes each id in
	 * dialogIds, with errors from removeDialog ignored.
	 */
	private final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

		@Override
		public final void onClick(DialogInterface d, int which) {
			d.dismiss();
			for (int id : dialogIds) {
				try { AdvancedActivity.this.removeDialog(id); } catch (Throwable ignored) {}
			}
		}
	};

	@Override
	protected final Dialog onCreateDialog(int id) {

		WPAlertDialog dialog = new WPAlertDialog(this);

		switch (id) {

		case DIALOG_NOTIFIER_HELP:
			dialog.setTitle( getString(R.string.notifier) );
			dialog.setPrimaryButton(getString(R.string.changelog_ok), dismissListener)
			.setMessage(
					getString(R.string.notifier_description_full)
					);
			break;
		case DIALOG_LOCK_HACK_HELP:
			dialog.setTitle( getString(R.string.lock_hack_title) );
			dialog.setPrimaryButton(getString(R.string.changelog_ok), dismissListener)
			.setMessage(
					getString(R.string.lock_hack_desc)
					);
			break;

		case DIALOG_RECENT_APPS_HIDE_MORE_HELP:
			dialog.setTitle( getString(R.string.recent_apps_hide) );
			dialog.setPrimaryButton(getString(R.string.changelog_ok), dismissListener)
			.setMessage(
					getString(R.string.recent_apps_hide_description_full)
					);
			break;

		case DIALOG_PULL_CLOCK_HELP:
			buildTextDialog(dialog, R.string.pull_clock_title, R.string.pull_clock_desc);
			break;

		case DIALOG_SIGNALSENSE_HELP:
			buildTextDialog(dialog, R.string.signalsense, R.string.signalsense_description_full);
			break;

		case DIALOG_REPORTING_HELP:
			buildTextDialog(dialog, R.string.reporting, R.string.reporting_description);
			break;
			
		case DIALOG_COLOR_PICKER_ACCENT:
			return new de.devmil.common.ui.color.a_2(
					this,
					colorPickerListener,
					settings.getOpacity()
					);
		}
		return dialog;
	}
	
	/**
	 * Text color follows Theme.isDark so the text stays readable on either background, and
	 * LinkMovementMethod makes links in the string resource tappable inside the scroller.
	 */
	private final void buildTextDialog(WPAlertDialog dialog, int titleRes, int messageRes) {
		dialog.setTitle(titleRes);
		dialog.enableFullscreen();
		ScrollView scroller = new ScrollView(this);
		scroller.setStyled(true);
		scroller.setBackgroundColor(Color.TRANSPARENT);
		WPTextView text = new WPTextView(this);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		text.setText(messageRes);
		text.setTextColor(Theme.isDark() ? Color.WHITE : Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
		scroller.addView(text);
		dialog.setMessageView(scroller);
		dialog.setPrimaryButton(R.string.changelog_ok, dismissListener);
	}
	
	private final CompoundButton.OnCheckedChangeListener reportingListener				= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {

			settings.setSecondaryBar(isChecked);
		}
	};

	/**
	 * Of the checkbox listeners, this one and the pull clock, data/Wi-Fi and signal sense
	 * listeners broadcast after saving; the others only write their setting.
	 */
	private final CompoundButton.OnCheckedChangeListener notificationListener			= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {

			settings.setHaptic(isChecked);
			broadcastState();
		}
	};

	private final CompoundButton.OnCheckedChangeListener pullClockListener			= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {

			settings.setWidgetEnabled(isChecked);
			broadcastState();
		}
	};

	private final CompoundButton.OnCheckedChangeListener appAnimsListener 				= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
			settings.setRippleEnabled(isChecked);
		}
	};

	private final CompoundButton.OnCheckedChangeListener dataWifiListener 				= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
			settings.setTransparent(isChecked);
			broadcastState();
		}
	};

	private final CompoundButton.OnCheckedChangeListener signalSenseListener 				= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
			settings.setPrimaryBar(isChecked);
			broadcastState();
		}
	};

	private final CompoundButton.OnCheckedChangeListener lockHackListener 				= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
			settings.setAnimationEnabled(isChecked);
		}
	};

	private final CompoundButton.OnCheckedChangeListener recentAppsHideListener 				= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
			settings.setAutoRotate(isChecked);
		}
	};

	private final CompoundButton.OnCheckedChangeListener notifierListener 				= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
			settings.setLeftAligned(isChecked);
		}
	};

	private final CompoundButton.OnCheckedChangeListener recentAppsExcludeListener 				= new CompoundButton.OnCheckedChangeListener() {

		@Override
		public final void onCheckedChanged(CompoundButton view, boolean isChecked) {
			settings.setAutoRotate(isChecked);
		}
	};

	/** Opens the color picker dialog when the preference is clicked. */
	private final View.OnClickListener accentDialogClickListener	= new View.OnClickListener() {

		@Override
		public final void onClick(View v) {
			showDialogSafely(DIALOG_COLOR_PICKER_ACCENT);
		}
	};

	/** Sets the preference to whatever color is chosen. */
	private final de.devmil.common.ui.color.a_2.a_3 colorPickerListener		= new de.devmil.common.ui.color.a_2.a_3() {

		@Override
		public final void a(int color) {
			if (color != settings.getOpacity()) {
				if (backgroundColorPreference != null) {
					backgroundColorPreference.setBackgroundColor(color);
				}
				settings.setTextColor(color);
			}
		}
	};

	/** Updates the status bar height. */
	private final TextWatcher heightWatcher 										= new TextWatcher() {

		@Override
		public final void afterTextChanged(Editable text) {
			try {
				final int newHeight = Integer.parseInt(heightInput.getText().toString(), 10);
				if ((newHeight != settings.getStatusBarHeight()) && (newHeight < 100)) {
					settings.setStatusBarHeight(newHeight);
					broadcastState();
				}
			} catch (Throwable ignored) {}
		}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {}
	};
	
	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			setupThemeViews();
			updateTheme();
		}
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	protected final void onStart() {
		super.onStart();
		// Opens an analytics session for the visible period, closed in onStop, and refreshes the
		// theme views as onWindowFocusChanged does.
		FlurryAgent.onStartSession(this, StatusBarManager.PREF_KEY_CARRIER);
		setupThemeViews();
		updateTheme();
	}
	
	@Override
	protected final void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}

	@Override
	protected final void onDestroy() {
		super.onDestroy();
	}
	
    /**
     * Skips showDialog once isFinishing reports true, so a late tap cannot open a dialog on a
     * closing activity.
     */
    public final void showDialogSafely(int id) {
    	if (!isFinishing()) {
    		showDialog(id);
    	}
    }
}
