/*
 * Subscribes to the shared BatteryMonitor while attached and shows each update's level as a
 * percentage formatted for the locale. After hide(), later setVisibility calls are ignored, so the
 * view stays gone.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.widget.WPTextView;

import java.text.NumberFormat;

/**
 * The battery level as a percentage in the StatusBar, fed by the {@link BatteryMonitor}.
 */
public final class BatteryPercent extends WPTextView implements Observers.Listener {

	public static final String TAG = BatteryPercent.class.getSimpleName();

	/**
	 * Never reset once set, so the view cannot be shown again.
	 */
	private boolean hidden = false;

	private BatteryMonitor monitor;

	public BatteryPercent(final Context context) {
		this(context, null);
	}

	public BatteryPercent(final Context context, final AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public BatteryPercent(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public final void setVisibility(final int visibility) {
		if (!hidden) super.setVisibility(visibility);
	}

	public final void hide() {
		hidden = true;
		super.setVisibility(View.GONE);
	}

	@Override
	public final void onUpdate(final Object state) {
		// A level of 57 becomes 0.57, which the percent format prints as 57 with the locale's
		// percent sign.
		setText(NumberFormat.getPercentInstance().format(((BatteryState) state).getLevel() / 100.0));
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach fetches the monitor, enables it and registers this view. Detach only removes
		// the registration and leaves the monitor enabled.
		monitor = BatteryMonitor.getInstance(getContext());
		monitor.setEnabled(true);
		monitor.attach(this);
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (monitor != null) monitor.removeListener(this);
		// Cleared so that a second detach skips the removal.
		monitor = null;
	}

}
