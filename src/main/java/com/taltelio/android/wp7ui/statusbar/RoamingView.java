/*
 * Shows a filled triangle while the phone reports network roaming, and hides it otherwise. On
 * attach, the view registers with a SignalStrengthMonitor, and each PhoneState reaches onUpdate,
 * which sets visibility and rebuilds the triangle path only when the roaming flag flips. onDraw
 * only fills the path built by updatePath, which also sets the paint colour and style. hide()
 * permanently blocks visibility changes, and the colour, enabled flag, hidden latch and index are
 * kept in a saved Bundle.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * <p> Displays a triangle indicator driven by the phone state. </p>
 */
public final class RoamingView extends View
								implements IntCallback,
								IntValueProvider,
								Observers.Listener {
	public static final String TAG = RoamingView.class.getSimpleName();
	
	/** Value reported by {@link #getIntValue()}. */
	private int index;
	/** This view's current color (well, the base color)! */
	private int color = Color.WHITE;
	
	private boolean hidden = false;
	private boolean enabled = true;
	/**
	 * Last roaming flag seen, which onUpdate compares against so that it rebuilds the path only on
	 * a change.
	 */
	private boolean connected;
	
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private SignalStrengthMonitor monitor;
	
	private Path path;
	
	private Resources res;
	private DisplayMetrics metrics;
	
	public RoamingView(Context context) {
		this(context, null);
	}
	
	public RoamingView(Context context, AttributeSet a) {
		this(context, a, 0);
	}
	
	/**
	 * Constructs a simple triangle indicator.
	 * @param context The context to get the view in.
	 * @param attrs The attributes to get for the view.
	 * @param defStyle The alternate style to use for the view.
	 */
	public RoamingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Without attributes, the view stays white, enabled and at index 0.
		if(attrs != null) {
			// Handles all the custom XML attributes
			setMonitorEnabled(attrs.getAttributeBooleanValue(
					AlarmState.decrypt(""),
					AlarmState.decrypt(""), enabled));
			this.onIntValue(attrs.getAttributeIntValue(
					AlarmState.decrypt(""),
					AlarmState.decrypt(""),
					this.color));
			this.index = attrs.getAttributeIntValue(
					AlarmState.decrypt(""),
					AlarmState.decrypt(""), index);
		}
		
	}
	
	/**
	 * This guard keeps onUpdate from showing the view after hide().
	 */
	@Override
	public final void setVisibility(int v) {
		if(!hidden)
			super.setVisibility(v);
	}
	
	public final void hide() {
		hidden = true;
		super.setVisibility(View.GONE);
	}
	
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = View.MeasureSpec.getSize(widthMeasureSpec);
		final int height = View.MeasureSpec.getSize(heightMeasureSpec);
		
		int widthFilled, heightFilled;
		
		// Make the view square using the smaller side.
		if(height != 0 && width != 0 && height + width != 0 && height/width != 1) {
			
			// The smaller side becomes both sides, so width 20 and height 60 give a 20 by 20 view.
			if(height > width) {
				
				widthFilled = heightFilled = width;
				
			} else {
				
				widthFilled = heightFilled = height;
				
			}
			
		} else {
			
			widthFilled = width;
			heightFilled = height;
			
		}
		
		setMeasuredDimension(widthFilled, heightFilled);
		
	}
	
	@Override
	public final void onDraw(Canvas c) {
		// Nothing is drawn until a roaming update has built the path.
		if(getVisibility() == View.VISIBLE && connected && path != null)
			c.drawPath(path, fillPaint);
	}
	
	private final void updatePath() {
		
		// Outside roaming or while hidden, the old path and paint are left as they were, so a
		// colour set then shows only after the next rebuild.
		if(getVisibility() == View.VISIBLE && connected) {
		
			// toPixels leaves pixel values unchanged, so the triangle spans the measured size
			// exactly: apex at the top centre, base along the bottom edge.
			final float width = toPixels(getMeasuredWidth());
			final float height = toPixels(getMeasuredHeight());
			
			//Draws a roaming triangle indicator
			path = new Path();
			path.moveTo(width / 2f, 0);
			path.lineTo(width, height);
			path.lineTo(0, height);
			path.close();
			
			// The paint is configured only here, because the constructors do not set it up.
			fillPaint.setAntiAlias(true);
			fillPaint.setColor(color);
			fillPaint.setStyle(Paint.Style.FILL);
			
		}
		
	}
	
	private float toPixels(float scalar) {
		
		if(res == null)
			res = getContext().getResources();
		if(metrics == null)
			metrics = res.getDisplayMetrics();
		
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, scalar, metrics);
		
	}
	
	@Override
    protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// The enabled flag is passed on before attaching, so a value set earlier from attributes
		// or a restore takes effect.
		monitor = SignalStrengthMonitor.getInstance(getContext());
		monitor.setEnabled(enabled);
		monitor.attach(this);
    }
	
	@Override
    protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(monitor != null)
			monitor.removeListener(this);
		// After the reference is cleared, setMonitorEnabled only records the flag until the view
		// is attached again.
		monitor = null;
	}
	
	@Override
	public final int getIntValue() {
		return index;
	}

	private void setMonitorEnabled(boolean enable) {
		this.enabled = enable;
		if(monitor != null)
			monitor.setEnabled(enable);
	}
	
	@Override
	public final void onIntValue(int c) {
		this.color = c;
		this.updatePath();
		this.invalidate();
	}

	@Override
	public final void onUpdate(Object o) {
		// Visibility is set on every update, before updatePath checks it, but the path is rebuilt
		// and a redraw posted only when the roaming flag changes.
		final boolean active = ((PhoneState) o).isNetworkRoaming();
		setVisibility(active ? View.VISIBLE : View.GONE);
		if(connected != active) {
			connected = active;
			this.updatePath();
			this.postInvalidate();
		}
	}
	
	@Override
	public final Parcelable onSaveInstanceState() {
		// onRestoreInstanceState casts the restored state back to this Bundle and reads the same
		// keys.
		Bundle b = new Bundle();
		b.putParcelable(AlarmState.decrypt(""), super.onSaveInstanceState());
		b.putBoolean(AlarmState.decrypt(""), hidden);
		b.putBoolean(AlarmState.decrypt(""), enabled);
		b.putInt(AlarmState.decrypt(""), color);
		b.putInt(AlarmState.decrypt(""), index);
		return b;
	}
	
	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		Bundle b = (Bundle) state;
		super.onRestoreInstanceState(b.getParcelable(AlarmState.decrypt("")));
		
		// The latch is restored first and applied through super.setVisibility, which bypasses the
		// guard in the override.
		hidden = b.getBoolean(AlarmState.decrypt(""));
		if(hidden) super.setVisibility(View.GONE);
		
		setMonitorEnabled(b.getBoolean(AlarmState.decrypt("")));
		onIntValue(b.getInt(AlarmState.decrypt("")));
		index = b.getInt(AlarmState.decrypt(""));
	}
	
};
