/*
 * Subscribes to the shared BluetoothStatus while attached, copies each reading into its fields,
 * shows itself only while bluetooth is on and redraws. onDraw strokes the rune as one path scaled
 * to the view's size, dims it when no device is connected and adds filled dots while audio is
 * active. After hide(), updates can no longer make it visible.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the bluetooth rune while bluetooth is on, as the {@link BluetoothStatus}
 * reports it: at 40 % alpha until a device is connected, with a dot on each
 * side while audio is routed to it. Gone while bluetooth is off.
 */
public final class BluetoothView extends View
		implements IntCallback, Observers.Listener {

	public static final String TAG = BluetoothView.class.getSimpleName();

	private int color = Color.WHITE;
	private boolean enabled = false;
	private boolean connected = false;
	private boolean audioActive = false;
	/**
	 * Once true, the visibility changes made by onUpdate are ignored as well.
	 */
	private boolean hidden = false;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();

	private BluetoothStatus monitor;

	public BluetoothView(final Context context) {
		this(context, null);
	}

	public BluetoothView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Round joins soften the path's sharp turns.
		paint.setStrokeJoin(Paint.Join.ROUND);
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
		final BluetoothState bluetooth = (BluetoothState) state;
		enabled = bluetooth.isEnabled();
		connected = bluetooth.isConnected();
		audioActive = bluetooth.isAudioActive();
		// Goes through the override, so a hidden view stays gone.
		setVisibility(enabled ? View.VISIBLE : View.GONE);
		postInvalidate();
	}

	@Override
	public final void onIntValue(final int c) {
		color = c;
		invalidate();
	}

	@Override
	protected final void onDraw(final Canvas canvas) {
		// Nothing is drawn until the first update reports bluetooth on, even while the view is
		// still visible.
		if (!enabled) return;
		final float width = getWidth(), height = getHeight();
		// setColor resets alpha to the colour's own, so dimming from an earlier frame does not
		// carry over once a device connects.
		paint.setColor(color);
		if (!connected) paint.setAlpha(102);

		// The rune: a stem with two arrow heads on its right.
		path.reset();
		// With a 20 by 20 view the path runs (4,7), (14,12), (9,15), (9,5), (14,8), (4,13).
		path.moveTo(width * 0.2f, height * 0.35f);
		path.lineTo(width * 0.7f, height * 0.6f);
		path.lineTo(width * 0.45f, height * 0.75f);
		path.lineTo(width * 0.45f, height * 0.25f);
		path.lineTo(width * 0.7f, height * 0.4f);
		path.lineTo(width * 0.2f, height * 0.65f);
		// Set back to STROKE every frame because the dots leave the paint in FILL.
		paint.setStyle(Paint.Style.STROKE);
		// One tenth of the width, at least one pixel: width 20 gives 2.
		paint.setStrokeWidth(Math.max(1f, width / 10f));
		canvas.drawPath(path, paint);

		if (audioActive) {
			paint.setStyle(Paint.Style.FILL);
			// The dot radius is 8 % of the width, and each dot touches its side of the view: width
			// 20 gives radius 1.6, centred at x 1.6 and 18.4.
			canvas.drawCircle(width * 0.08f, height * 0.5f, width * 0.08f, paint);
			canvas.drawCircle(width * 0.92f, height * 0.5f, width * 0.08f, paint);
		}
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = BluetoothStatus.getInstance(getContext());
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
