/*
 * Draws a ringer-mode glyph that appears only when the phone is not in normal ring mode: a filled
 * bell for silent mode, with two short diagonal strokes at opposite corners, and three diagonally
 * offset stroked polylines for vibrate. When the view is attached to a window it obtains a
 * RingerStateMonitor and registers itself, and each reported RingerState arrives in onUpdate.
 * onUpdate stores the mode, sets visibility, rebuilds the cached paths through updatePath and
 * requests a redraw, and onDraw only renders the paths and bounds built there. hide() permanently
 * blocks later visibility changes, and the colour, enabled flag, hidden latch and index survive
 * through a saved Bundle.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

/**
 * <p> Displays the ringer mode in a pretty picture. </p>
 */
public final class RingerView extends View
							  implements IntCallback,
							  			 IntValueProvider,
							  			 Observers.Listener {
	public static final String TAG = RingerView.class.getSimpleName();
	
	/** Value reported by {@link #getIntValue()}. */
	private int index;
	/** This view's current color (well, the base color)! */
	private int color = Color.WHITE;
	/** Current ringer mode, in terms of {@link AudioManager}. */
	private int state = AudioManager.RINGER_MODE_NORMAL;
	private int maxLevel = 100;
	
	private boolean enabled = true;
	/**
	 * Once true it stays true, because setVisibility ignores every request after hide() or a
	 * restore with the flag set.
	 */
	private boolean hidden = false;
	private boolean pending = false;
	
	private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private RingerStateMonitor monitor;
	
	/**
	 * Three copies of the vibrate polyline, rebuilt on every updatePath call while in vibrate
	 * mode.
	 */
	private Path[] vibrateDraw;
	private Path normalDraw;
	
	private Resources res;
	private DisplayMetrics metrics;
	
	private RectF bounds;
	
	/**
	 * Set by updatePath and read by onDraw for the silent-mode strokes, so onDraw relies on
	 * updatePath having run for the current size.
	 */
	private float width;
	private float height;
	private float delta;
	
	/**
	 * Set by onSizeChanged so that the next updatePath rebuilds the bell path instead of reusing
	 * one built for the old size.
	 */
	private boolean dirty;
	
	public RingerView(Context context) {
		this(context, null);
		initPaints();
	}
	
	public RingerView(Context context, AttributeSet a) {
		this(context, a, 0);
	}
	
	/**
	 * Constructs a simple glyph indicator for the current ringer mode.
	 * @param context The context to get the view in.
	 * @param attrs The attributes to get for the view.
	 * @param defStyle The alternate style to use for the view.
	 */
	public RingerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Without attributes (code construction), the field defaults stay in place: white,
		// enabled, index 0.
		if(attrs != null) {
			
			// Handles all the custom XML attributes
			setMonitorEnabled(
					attrs.getAttributeBooleanValue(
							AlarmState.decrypt(""), 
							AlarmState.decrypt(""), 
							this.enabled));
			this.onIntValue(
					attrs.getAttributeIntValue(
							AlarmState.decrypt(""),
							AlarmState.decrypt(""),
							this.color));
			this.index =
					attrs.getAttributeIntValue(
							AlarmState.decrypt(""),
							AlarmState.decrypt(""),
							this.index);
			
		}
		
		initPaints();
		
	}
	
	/** Initializes the paints! */
	private final void initPaints() {
		
		this.fillPaint.setAntiAlias(true);
		this.fillPaint.setStyle(Paint.Style.FILL);
		
		this.strokePaint.setAntiAlias(true);
		this.strokePaint.setStyle(Paint.Style.STROKE);
		
	}
	
	/**
	 * The guard is what lets hide() win over onUpdate, which also calls this method on every
	 * ringer change.
	 */
	@Override
	public final void setVisibility(int v) {
		if(!hidden) super.setVisibility(v);
	}
	
	/**
	 * Hides the view; later calls to
	 * {@link View#setVisibility(int)} are ignored.
	 */
	public final void hide() {
		hidden = true;
		super.setVisibility(View.GONE);
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		
		// Keep a 12:20 width to height ratio unless height / width is already 1.
		if(height != 0 && width != 0 && height + width != 0 && height/width != 1) {
			
			// Integer arithmetic: with width 12 and height 30, 30/12 is 2, so height becomes
			// 12*20/12 = 20; with width 40 and height 20, 20/40 is 0, so width becomes 20*12/20 =
			// 12.
			if(height > width) {
				
				height = Math.round(width * 20 / 12);
				
			} else {
				
				width = Math.round(height * 12 / 20);
				
			}
			
		}
		
		setMeasuredDimension(width, height);
		
	}

	@Override
	protected final void onDraw(Canvas c) {
		
		// Nothing is drawn in normal mode, even if the view was left visible.
		if(getVisibility() == View.VISIBLE && state != AudioManager.RINGER_MODE_NORMAL) {
			
			switch(state) {
			
				case AudioManager.RINGER_MODE_SILENT:
				case AudioManager.RINGER_MODE_NORMAL:
					
					if(normalDraw != null)
						c.drawPath(normalDraw, fillPaint);
					// A start of -180 and a sweep of -180 degrees covers the lower half of the
					// oval, drawn as a filled wedge because useCenter is true, which forms the
					// clapper under the bell's rim.
					if(bounds != null)
						c.drawArc(bounds, -180, -180, true, fillPaint);
					break;
					
				case AudioManager.RINGER_MODE_VIBRATE:
					
					if(vibrateDraw != null)
						for(int i = 0; i < vibrateDraw.length; i++)
							c.drawPath(vibrateDraw[i], strokePaint);
					break;
			
			}
			
			// The two segments run from the top-left corner to 20% of each side, and from 85% to
			// the bottom-right corner, and are drawn with the stroke paint over the bell.
			if(state == AudioManager.RINGER_MODE_SILENT) {
				
				c.drawLine(0, 0, width * 0.2f, height * 0.2f, strokePaint);
				c.drawLine(width * 0.85f, height * 0.85f, width, height, strokePaint);
				
			}
			
		}
		
	}
	
	/**
	 * Updates the path to be drawn on the screen.
	 */
	private final void updatePath() {
		
		// Paths are built only while visible, so onUpdate must set visibility before calling this.
		if(getVisibility() == View.VISIBLE && state != AudioManager.RINGER_MODE_NORMAL) {
			
			width = toPixels(getMeasuredWidth());
			height = toPixels(getMeasuredHeight());
			
			// Stroke width scales with width but never drops below 3: width 48 gives round(4) = 4,
			// and width 24 gives max(3, 2) = 3.
			final float maxVal = Math.max(3, Math.round(width / 12f));
			delta = toPixels(maxVal);
			
			this.strokePaint.setColor(color);
			this.fillPaint.setColor(color);
			this.strokePaint.setStrokeWidth(delta);
			
			switch(state) {
			
				case AudioManager.RINGER_MODE_SILENT:
				case AudioManager.RINGER_MODE_NORMAL:
					// The bell path depends only on size, so a colour change reuses it unless
					// onSizeChanged marked it dirty.
					if(normalDraw == null || dirty) {
						
						normalDraw = new Path();
						
						// Prepare drawing cursor (to original starting point)
						normalDraw.moveTo(0, height * 0.75f);
						
						// Bell outline.
						normalDraw.quadTo(width * 0.1f, height * 0.7f, width * 0.2f, height * 0.6f);
						normalDraw.quadTo(width * 0.25f, height * 0.45f, width * 0.3f, height * 0.2f);
						normalDraw.quadTo(width * 0.4f, height * 0.1f, width * 0.5f, height * 0.025f);
						normalDraw.quadTo(width * 0.6f, height * 0.1f, width * 0.7f, height * 0.2f);
						normalDraw.quadTo(width * 0.75f, height * 0.45f, width * 0.8f, height * 0.6f);
						normalDraw.quadTo(width * 0.9f, height * 0.7f, width, height * 0.75f);
						
						// Closes the bell.
						normalDraw.lineTo(0, height * 0.75f);
						
						dirty = false;
						
					}
					
					// The clapper oval spans the middle 35% of the width and 65%–95% of the
					// height, and it is recreated on every call.
					bounds = new RectF(
		    			width * 0.325f,
		    			height * 0.65f,
		    			width * 0.675f,
		    			height * 0.95f);
					
					break;
					
				case AudioManager.RINGER_MODE_VIBRATE:
					
					final Path v = new Path();
					v.moveTo(0, height * 0.6f);
					v.lineTo(width * 0.15f, height * 0.375f);
					v.lineTo(width * 0.4f, height * 0.325f);
					v.lineTo(width * 0.55f, 0);
					
					final int len = 3;
					vibrateDraw = new Path[len];
					for(int z = 0; z < len; z++) {
						vibrateDraw[z] = new Path(v);
						// Each copy is shifted 1.25 strokes right and down from the previous one:
						// with a delta of 4, the copies start at x offsets 0, 5 and 10.
						v.offset(delta * 1.25f, delta * 1.25f);
					}
					
					break;
					
				default: break;
			
			}
			
		}
		
	}
	
	@Override
	protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Setting this flag before updatePath forces the bell to be rebuilt at the new size.
		dirty = true;
		updatePath();
	}
	
	private float toPixels(float scalar) {
		
		if(res == null)
			res = getContext().getResources();
		if(metrics == null)
			metrics = res.getDisplayMetrics();
		
		// With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so sizes here stay in
		// raw pixels.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, scalar, metrics);
		
	}
	
	/**
     * Called when this view is attached to a window.
     * 
     * This method automatically listens for changes in the phone's ringer mode,
     * with no further work for the parent.
     */
	@Override
    protected final void onAttachedToWindow() {
		
		super.onAttachedToWindow();
		
		// The stored enabled flag is pushed before attaching, so an attribute or restore applied
		// before attachment takes effect.
		monitor = RingerStateMonitor.getInstance(getContext());
		monitor.setEnabled(enabled);
		monitor.attach(this);
		
	}
	
	@Override
    protected final void onDetachedFromWindow() {
		
		super.onDetachedFromWindow();
		
		if(monitor != null)
			monitor.removeListener(this);
		
		// Dropping the reference makes later setMonitorEnabled calls only record the flag until
		// the next attach.
		monitor = null;
		
	}
	
	@Override
	public final int getIntValue() {
		return index;
	}
	
	/**
	 * This records the flag for onAttachedToWindow and forwards it immediately only while a
	 * monitor is held.
	 */
	private void setMonitorEnabled(boolean enable) {
		this.enabled = enable;
		if(monitor != null)
			monitor.setEnabled(enable);
	}

	@Override
	public final void onIntValue(int c) {
		this.color = c;
		// The colour is applied to the paints inside updatePath, so a colour change while hidden
		// or in normal mode reaches the paints only on a later rebuild.
		this.updatePath();
		this.invalidate();
	}

	@Override
	public final void onUpdate(Object o) {
		state = ((RingerState) o).getRingerMode();
		
		// Visibility must change before updatePath, because updatePath skips all work unless the
		// view is visible.
		if(state == AudioManager.RINGER_MODE_NORMAL)
			setVisibility(View.GONE);
		else
			setVisibility(View.VISIBLE);
		
		this.updatePath();
		// postInvalidate, unlike invalidate, may be called from any thread.
		this.postInvalidate();
	}
	
	@Override
	public final Parcelable onSaveInstanceState() {
		// Both the superclass state and this view's own fields go into one Bundle, which
		// onRestoreInstanceState casts back.
		Bundle b = new Bundle();
		b.putParcelable(AlarmState.decrypt(""), super.onSaveInstanceState());
		b.putBoolean(AlarmState.decrypt(""), enabled);
		b.putBoolean(AlarmState.decrypt(""), hidden);
		b.putInt(AlarmState.decrypt(""), color);
		b.putInt(AlarmState.decrypt(""), index);
		return b;
	}
	
	@Override
	public final void onRestoreInstanceState(Parcelable state) {
		Bundle b = (Bundle) state;
		super.onRestoreInstanceState(b.getParcelable(AlarmState.decrypt("")));
		
		// The hidden latch is restored first and applied through super.setVisibility, because the
		// overridden setVisibility would ignore it.
		hidden = b.getBoolean(AlarmState.decrypt(""));
		if(hidden) super.setVisibility(View.GONE);
		
		setMonitorEnabled(b.getBoolean(AlarmState.decrypt("")));
		onIntValue(b.getInt(AlarmState.decrypt("")));
		index = b.getInt(AlarmState.decrypt(""));
	}
	
};
