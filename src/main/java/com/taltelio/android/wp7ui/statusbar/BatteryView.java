/*
 * Subscribes to the shared BatteryMonitor while attached, clamps each reported level to 0–100 and
 * redraws. onIntValue sets the colour used by both paints. Each frame draws from the view's
 * current size: an outline, a nub on the right and an inner bar whose length follows the level.
 * After hide(), later visibility changes are ignored.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a battery icon filled up to the level that the {@link BatteryMonitor}
 * reports; while charging, the empty part shows at 40 % alpha.
 */
public final class BatteryView extends View
		implements IntCallback, Observers.Listener {

	public static final String TAG = BatteryView.class.getSimpleName();

	private int color = Color.WHITE;
	private int level = 0;
	private boolean charging = false;
	/**
	 * Once true, setVisibility does nothing, so the view stays gone.
	 */
	private boolean hidden = false;

	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	private BatteryMonitor monitor;

	public BatteryView(final Context context) {
		this(context, null);
	}

	public BatteryView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		strokePaint.setStyle(Paint.Style.STROKE);
		fillPaint.setStyle(Paint.Style.FILL);
		// Applies the starting colour to the outline; the fill paint takes the colour in onDraw.
		onIntValue(color);
	}

	@Override
	public final void setVisibility(final int visibility) {
		if (!hidden) super.setVisibility(visibility);
	}

	public final void hide() {
		hidden = true;
		super.setVisibility(View.GONE);
	}

	/** @return the level last drawn, in percent. */
	public final int getLevel() {
		return level;
	}

	public final boolean isCharging() {
		return charging;
	}

	@Override
	public final void onUpdate(final Object state) {
		// Clamped so the bar cannot leave the body: a level of 120 draws as 100, and -5 as 0.
		level = Math.max(0, Math.min(100, ((BatteryState) state).getLevel()));
		charging = ((BatteryState) state).isCharging();
		// postInvalidate can be called from any thread, unlike the invalidate in onIntValue, which
		// must run on the UI thread.
		postInvalidate();
	}

	@Override
	public final void onIntValue(final int c) {
		color = c;
		strokePaint.setColor(c);
		invalidate();
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		final float width = getWidth(), height = getHeight();
		// The stroke follows the height but never drops below one pixel: height 24 gives 1.5, and
		// height 8 gives 1.
		final float stroke = Math.max(1f, height / 16f);
		// The body takes the middle 40 % of the height: with height 24 it runs from 7.2 to 16.8.
		final float top = height * 0.3f, bottom = height * 0.7f;
		final float nub = width * 0.08f;
		strokePaint.setStrokeWidth(stroke);

		// Body and terminal nub.
		rect.set(stroke / 2f, top, width - nub - stroke / 2f, bottom);
		canvas.drawRect(rect, strokePaint);
		fillPaint.setColor(color);
		// The nub is the right 8 % of the width and the middle 40 % of the body's height: with
		// height 24 it spans 10.08 to 13.92.
		canvas.drawRect(width - nub, top + (bottom - top) * 0.3f, width, bottom - (bottom - top) * 0.3f, fillPaint);

		// Charge level inside the body.
		final float left = 2f * stroke, right = width - nub - 2f * stroke;
		// Width 40 and height 24 give stroke 1.5, nub 3.2, left 3 and right 33.8, so level 50
		// fills to 18.4.
		final float filled = left + (right - left) * level / 100f;
		canvas.drawRect(left, top + 1.5f * stroke, filled, bottom - 1.5f * stroke, fillPaint);
		if (charging) {
			// 102 of 255 is 40 % alpha. setColor at the start of the next frame replaces it with
			// the colour's own alpha.
			fillPaint.setAlpha(102);
			canvas.drawRect(filled, top + 1.5f * stroke, right, bottom - 1.5f * stroke, fillPaint);
		}
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach fetches the monitor, enables it and registers; detach only removes the
		// registration.
		monitor = BatteryMonitor.getInstance(getContext());
		monitor.setEnabled(true);
		monitor.attach(this);
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (monitor != null) monitor.removeListener(this);
		monitor = null;
	}

}
