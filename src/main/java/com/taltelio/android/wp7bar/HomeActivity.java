/*
 * Builds the home screen. onCreate first runs the integrity check, then colours the screen by the
 * primary-bar setting and wires the entries to the settings screens, the bar start, the auto-start
 * toggle, and settings export and import. The import entry is enabled only while a backup exists,
 * and export refreshes that state. A successful import restarts the app. The analytics session
 * opens in onStart and closes in onStop.
 */
package com.taltelio.android.wp7bar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.taltelio.android.wp7barfree.AccessibleBarService;
import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.extras.Changelog;

/**
 * The launcher screen: opens the settings screens, starts the bar service,
 * and holds the auto-start toggle and the settings export and import.
 */
public final class HomeActivity extends Activity {

	/**
	 * Loaded in onCreate before any listener that uses it is registered.
	 */
	private AppSettings settings;

	/**
	 * Kept as a field so the export listener can enable the entry once a backup has been written.
	 */
	private View importEntry;

	/** Opens the changelog on a long press. */
	private static final View.OnLongClickListener changelogListener = new View.OnLongClickListener() {
		@Override
		public final boolean onLongClick(final View v) {
			final Context context = v.getContext();
			new Changelog(context).show(context.getString(R.string.home_changelog_title),
					context.getText(R.string.home_changelog));
			return true;
		}
	};

	/** Starts the given screen from the given one. */
	public static final class ActivityClickListener implements View.OnClickListener {
		private final Class<? extends Activity> target;
		private final Activity from;

		public ActivityClickListener(final Class<? extends Activity> target, final Activity from) {
			this.target = target;
			this.from = from;
		}

		@Override
		public final void onClick(final View v) {
			from.startActivity(new Intent(from, target));
		}
	}

	/** Sets the text colour of every TextView in the tree under {@code view}. */
	public static void applyTextColor(final View view, final int color) {
		// A TextView is coloured and not searched further. Any other view that is not a group is
		// left alone. Groups are walked depth first.
		if (view instanceof TextView) {
			((TextView) view).setTextColor(color);
		} else if (view instanceof ViewGroup) {
			final ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyTextColor(group.getChildAt(i), color);
			}
		}
	}

	/** Makes a long press on {@code view} open the changelog; does nothing for null. */
	public static void setLongClickListener(final View view) {
		if (view != null) {
			view.setOnLongClickListener(changelogListener);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Runs before settings are read and before the layout is shown.
		IntegrityChecker.enforceIntegrity(this);

		settings = AppSettings.getInstance(getApplicationContext());
		// The platform requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.home);
		final View root = findViewById(R.id.root);
		// A primary bar gives a black background with white text; otherwise the background is
		// white and the text black.
		root.setBackgroundColor(settings.isPrimaryBar() ? Color.BLACK : Color.WHITE);
		applyTextColor(root, settings.isPrimaryBar() ? Color.WHITE : Color.BLACK);
		setLongClickListener(root);

		findViewById(R.id.home_faq).setOnClickListener(new ActivityClickListener(TutorialActivity.class, this));
		findViewById(R.id.home_icons).setOnClickListener(new ActivityClickListener(IconActivity.class, this));
		findViewById(R.id.home_battery).setOnClickListener(new ActivityClickListener(BatteryActivity.class, this));
		findViewById(R.id.home_advanced).setOnClickListener(new ActivityClickListener(AdvancedActivity.class, this));

		findViewById(R.id.home_start).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				AccessibleBarService.enableAndStartBarService(HomeActivity.this);
			}
		});

		final CompoundButton autoStart = (CompoundButton) findViewById(R.id.home_autostart);
		// The initial state is set before the listener is attached, so it is not written back to
		// the settings.
		autoStart.setChecked(settings.isAutoStart());
		autoStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(final CompoundButton view, final boolean isChecked) {
				settings.setAutoStart(isChecked);
			}
		});

		importEntry = findViewById(R.id.home_import);
		// Read once here and again after each export.
		importEntry.setEnabled(AppSettings.hasBackup());
		importEntry.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				// The app restarts only when the import reports success; on false nothing more
				// happens.
				if (settings.importSettings()) {
					new AppRestarter(HomeActivity.this).restartApp();
				}
			}
		});
		findViewById(R.id.home_export).setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				settings.exportSettings();
				importEntry.setEnabled(AppSettings.hasBackup());
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens the analytics session with the key in StatusBarManager.PREF_KEY_CARRIER. onStop
		// ends it, so each visible period counts as one session.
		FlurryAgent.onStartSession(this, StatusBarManager.PREF_KEY_CARRIER);
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
