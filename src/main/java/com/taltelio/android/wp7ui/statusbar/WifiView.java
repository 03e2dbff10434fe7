/*
 * Draws a Wi-Fi strength icon, either as nested quarter rings with a corner dot or, in arc mode,
 * as a short bar flanked by four curved strokes, and keeps it in step with the shared
 * WifiStatusMonitor. The view joins the monitor as a listener when added to a window. Each
 * onUpdate copies level, enabled flag, state and arc mode, sets visibility and calls updateLayout,
 * which recomputes the geometry and colours that onDraw only reads. While the state is 1 or 10 the
 * bars animate through a Runnable reposted every 500 ms, and entering or leaving that state asks a
 * StatusBarView parent to hide or show this view. Colour arrives through onIntValue and the
 * animation switch through onBooleanValue.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

public final class WifiView 
		extends View 
		implements IntCallback, IntValueProvider, BooleanCallback, Observers.Listener<WifiState> {
	
	public static final String TAG = SignalView.class.getSimpleName();
	
	/**
	 * Recreates one stroke paint per bar, so bar count and paint array length always match;
	 * updateLayout then sizes the bars from the new count.
	 */
	private synchronized void setBarCount(final int barCount) {
		
		this.barCount = barCount;
		
		barPaints = new Paint[barCount];
		
		for (int i = 0; i < barCount; i++) {
			
			barPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
			barPaints[i].setAntiAlias(true);
			barPaints[i].setStyle(Paint.Style.STROKE);
		}
		
		updateLayout();
		invalidate();
	}
	
	@Override
	public final void onIntValue(final int intValue) {
		
		// The constructor and onRestoreInstanceState also set the colour through this method, and
		// updateLayout then refreshes the inactive colour derived from it.
		this.activeColor = intValue;
		
		updateLayout();
		invalidate();
	}
	
	private WifiStatusMonitor stateMonitor;
	
	@Override
	public final void onUpdate(final WifiState state) {
		
		level = state.getLevel();
		wifiEnabled = state.isEnabled();
		wifiState = state.getState();
		arcMode = state.isArcMode();

		setVisibility(wifiEnabled ? 
			View.VISIBLE : View.GONE);
		
		// States 1 and 10 are shown as connecting, with animated bars.
		final boolean connecting = 
			(wifiState == 1 || 
			wifiState == 10);
		
		if (connecting) {
			redrawPending = true;
		}
		
		updateLayout();
		postInvalidate();
	}
	
	private Paint[] barPaints;
	private Paint[] arcPaints;
	
	// Keeps the view square by shrinking the larger side to the smaller one.
	@Override
	protected final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		
		int width =  MeasureSpec.getSize(widthMeasureSpec);
		
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		final boolean zeroDimensions = 
			height == 0 || width == 0 || height + width == 0;

		// Integer division treats any height from the width up to just under twice the width as
		// square: 30 / 20 is 1, so a 20 by 30 view is kept as it is.
		final boolean square = !zeroDimensions && height / width == 1;

		if (!zeroDimensions && !square) {

			// 21 * height / 21 is just height, so the larger side is set to the smaller: a view 40
			// wide and 21 high measures as 21 by 21.
			final int idealWidth = Math.round(21 * height / 21); 

			final int idealHeight = Math.round(21 * width / 21);

			if (height > width) {

				height = idealHeight;
			}
			else {

				width = idealWidth;
			}
		}

		setMeasuredDimension(width, height);
	}

	/**
	 * Builds the four arc-mode stroke paints and sets the fill style for the dot and center
	 * paints; the constructor runs it before any updateLayout call reads them.
	 */
	private final void initPaints() {
		
		(arcPaints = new Paint[4])
			[0] = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		arcPaints[0].setStyle(Paint.Style.STROKE);
		arcPaints[0].setAntiAlias(true);
		
		(arcPaints)
			[1] = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		arcPaints[1].setStyle(Paint.Style.STROKE);
		arcPaints[1].setAntiAlias(true);
		
		(arcPaints)
			[2] = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		arcPaints[2].setStyle(Paint.Style.STROKE);
		arcPaints[2].setAntiAlias(true);
		
		(arcPaints)
			[3] = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		arcPaints[3].setStyle(Paint.Style.STROKE);
		arcPaints[3].setAntiAlias(true);

		dotPaint.setStyle(Paint.Style.FILL);
		
		centerPaint.setAntiAlias(true);
		centerPaint.setStyle(Paint.Style.FILL);
	}
	
	private int iconId;
	private int level = 100;
	private int activeBars;
	private int inactiveColor;
	private int barCount = 3;
	private int activeColor = Color.WHITE;
	private int wifiState;
	private int animationFrame = 0;
	private float centerX;
	private float centerY;
	private float strokeWidth;
	private float radius;
	private float[] arcStartAngles;
	private boolean arcMode = false;
	private boolean animating = true;
	private boolean monitoring = true;
	private boolean hidden = false;
	private boolean wifiEnabled = false;
	/**
	 * Connecting state seen at the previous bar-mode draw, used to detect entering and leaving
	 * that state.
	 */
	private boolean wasConnecting = false;
	private boolean redrawPending = false;
	private RectF dotBounds;
	private RectF[] barBounds;
	private RectF[] arcBounds;
	
	// Advances the highlighted bar, wrapping around after the last one.
	private final Runnable animator = new Runnable() {
		
		@Override
		public final void run() {
			
			// With three bars the frames go 1, 2, 3, 0, so the highlight moves from the innermost
			// bar outward and then shows a blank frame.
			++animationFrame;
			
			if (animationFrame > barCount) {
				
				animationFrame = 0;
			}
			
			invalidate();
		}
	};
	
	private final Paint centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	@Override
	public final void setVisibility(final int visibility) {
		
		if (!hidden) {
			
			super.setVisibility(visibility);
		}
	}

	public final void hide() {

		hidden = true;

		super.setVisibility(View.GONE);
	}
	
	private int getBarAnimationColor(final int barNumber) {
		
		// Bar i lights when barCount - i equals the frame: with 3 bars, frame 1 picks bar 2 and
		// frame 3 picks bar 0.
		if (barCount - barNumber == animationFrame) {
			
			return activeColor;
		}
		
		return inactiveColor;
	}
	
	private int getBarColor(final int barNumber) {

		// Bars fill from the highest index down: with 3 bars and activeBars at 2, bars 1 and 2 are
		// active and bar 0 is not.
		if (barCount - barNumber <= activeBars) {

			return activeColor;
		}
		
		return inactiveColor;
	}
	
	@Override
	public final void onDraw(final Canvas canvas) {
		
		if (getVisibility() == View.VISIBLE) {
			
			final boolean connecting = 
				(wifiState == 1 || 
				wifiState == 10);

			final boolean shouldDraw = wifiEnabled || arcMode;

			if (shouldDraw) {
				
				// On entering the connecting state the animation restarts at frame 0 and a
				// StatusBarView parent is asked to hide this child; on leaving it the parent is
				// asked to show it.
				if (!wasConnecting && connecting) {

					final ViewParent parent = getParent();
					
					animationFrame = 0;
					
					if (parent != null && parent instanceof StatusBarView) {
						
						((StatusBarView) parent).hideChild(this);
					}
				}
				else if (!connecting && wasConnecting) {
					
					final ViewParent parent = getParent();
										
					if (parent != null && parent instanceof StatusBarView) {

						((StatusBarView) parent).showChild(this);
					}
				}
				
				if (arcMode) {
					
					canvas.drawRect(dotBounds, dotPaint);
					
					for (int i = 0; i < arcPaints.length; i++) {
						
						// Each arc sweeps 90 degrees counter-clockwise from its start angle, with
						// no lines to the center.
						canvas.drawArc(arcBounds[i], arcStartAngles[i], -90f, false, arcPaints[i]);
					}
				}
				else {
					
					for (int i = 0; i < barPaints.length; i++) {
						
						if (connecting) {
							
							barPaints[i].setColor(getBarAnimationColor(i));
						}
						else {
							
							barPaints[i].setColor(getBarColor(i));
						}
						
						// A full 360 degree ring whose bounds reach twice the view size, so its
						// center lies past the bottom-right corner and only its upper-left quarter
						// falls inside the view.
						canvas.drawArc(barBounds[i], 270f, 360f, false, barPaints[i]);
					}
					
					// The dot sits one radius in from the bottom-right corner, near the rings'
					// common center.
					canvas.drawCircle(
						centerX - radius, centerY - radius, radius, centerPaint);
					
					// Removing any pending frame before posting keeps at most one animator queued,
					// however often onDraw runs.
					removeCallbacks(animator);
					
					if (animating & connecting) {
						
						postDelayed(animator, 500);
					}

					wasConnecting = connecting;
					redrawPending = false;
				}
			}
		}
	}
	
	@Override
	public final void onBooleanValue(final boolean booleanValue) {
		
		// Only a change of value has an effect; when animation is turned on, the loop starts only
		// if the view is currently connecting.
		if (animating != booleanValue) {
			
			animating = booleanValue;
			
			removeCallbacks(animator);
			
			final boolean connecting = 
				(wifiState == 1 || 
				wifiState == 10);
			
			if (animating && connecting) {
				
				postDelayed(animator, 500);
			}
		}	
	}

	private final void updateLayout() {

		if (getVisibility() == View.VISIBLE) {

			// dpToPx uses COMPLEX_UNIT_PX, which returns its input unchanged, so these equal the
			// measured size in pixels.
			centerX = dpToPx(getMeasuredWidth());
			centerY = dpToPx(getMeasuredHeight());
			
			// For a 42 px view with 3 bars: 2 * 42 / 21 / 1 = 4 px stroke and a radius of 4.8.
			// barCount / 3 is integer division, so 4 or 5 bars also divide by 1 and 6 bars halve
			// the stroke.
			strokeWidth = 2f * centerX / dpToPx(21) / (barCount / 3);
			
			radius = strokeWidth * 1.2f;

			// A level of 70 with 3 bars gives 210 / 100 = 2 active bars; disabled Wi-Fi gives
			// none.
			activeBars = 
				!wifiEnabled ? 0 : level * barCount / 100;

			// Inactive parts reuse the active RGB at alpha 102 of 255, about 40 percent opacity.
			inactiveColor = Color.argb(
				102, 
				Color.red(activeColor), 
				Color.green(activeColor), 
				Color.blue(activeColor));

			if (arcMode) {
				
				dotPaint.setColor(activeColor);
				
				dotBounds = new RectF(
					centerX / 2 - strokeWidth, 
					centerY / 3, 
					centerX / 2 + strokeWidth, 
					centerY 
				);
				
				arcBounds = new RectF[arcPaints.length];
				arcStartAngles = new float[arcPaints.length];
				
				for (int i = 0; i < arcPaints.length; i++) {
					
					arcPaints[i].setColor(activeColor);					
					arcPaints[i].setStrokeWidth(strokeWidth);
					
					arcStartAngles[i] = 0;
					arcBounds[i] = new RectF(0, 0, 0, 0);
					
					// Arcs 0 and 1 start at 225 degrees and cover the left side, while arcs 2 and
					// 3 start at 45 degrees and cover the right; arcs 0 and 3 use the outer box, 1
					// and 2 the inner one.
					switch (i) {
						
						case 0:
							
							arcStartAngles[i] = 225f;
							arcBounds[i] = new RectF(
								strokeWidth,
								strokeWidth, 
								centerX - strokeWidth,
								centerY - strokeWidth);
						break;
						
						case 1:
							
							arcStartAngles[i] = 225f;
							arcBounds[i] = new RectF(
								centerX / 4, 
								centerY / 4, 
								(centerX * 3) / 4,
								(centerY * 3) / 4);
						break;
						
						case 2:
							
							arcStartAngles[i] = 45f;
							arcBounds[i] = new RectF(
								centerX / 4, 
								centerY / 4,
								(centerX * 3) / 4,
								(centerY * 3) / 4);
						break;
						
						case 3:
							
							arcStartAngles[i] = 45f;
							arcBounds[i] = new RectF(
								strokeWidth,
								strokeWidth, 
								centerX - strokeWidth,
								centerY - strokeWidth);
						break;
					}
				}
			}
			else {
				
				barBounds = new RectF[barPaints.length];
				
				for (int i = 0; i < barPaints.length; i++) {
					
					barPaints[i].setStrokeWidth(strokeWidth);
					barPaints[i].setColor(getBarColor(i));
					
					// Each ring's top-left corner moves in by two strokes per index, so with a 4
					// px stroke the rings start at 5, 13 and 21 px.
					final float shrinkFactor = 
						1f + strokeWidth + (i * 2f * strokeWidth);
					
					barBounds[i] = new RectF(
						shrinkFactor, shrinkFactor,
						2f * centerX, 2f * centerY);
				}
				
				centerPaint.setColor(activeBars > 0 ? activeColor : inactiveColor);
			}
		}
	}
	
	@Override
	protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		
		super.onSizeChanged(w, h, oldw, oldh);
		
		updateLayout();
	}
	
	private DisplayMetrics displayMetrics;
	private Resources resources;
	
	private float dpToPx(final float dp) {
		
		if (resources == null) {
			
			resources = getContext().getResources();
		}
		
		if (displayMetrics == null) {
			
			displayMetrics = resources.getDisplayMetrics();
		}

		return TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_PX, 
			dp, 
			displayMetrics
		);
	}
	
	@Override
	protected final void onAttachedToWindow() {

		super.onAttachedToWindow();
		
		// The monitor is shared: this view applies its monitoring flag to it and joins as a
		// listener.
		stateMonitor = WifiStatusMonitor.getInstance(getContext());
		
		stateMonitor.setEnabled(monitoring);
		stateMonitor.attach(this);
	}
	
	@Override
	protected final void onDetachedFromWindow() {

		super.onDetachedFromWindow();
		
		if (stateMonitor != null) {

			// Calls removeListener rather than detach, so this view stops getting updates without
			// running the monitor's detach.
			stateMonitor.removeListener(this);
		}
		
		stateMonitor = null;
	}
	
	@Override
	public final int getIntValue() {
		
		return iconId;
	}

	public WifiView(final Context context) {
		
		this(context, null);
	}

	public WifiView(final Context context, final AttributeSet attrs) {
		
		this(context, attrs, 0);
	}
	
	private void setMonitoringEnabled(final boolean enabled) {

		monitoring = enabled;
		
		if (stateMonitor != null) {

			stateMonitor.setEnabled(enabled);
		}
	}
	
	public WifiView(final Context context, final AttributeSet attrs, final int defStyle) {
		
		super(context, attrs, defStyle);
		
		// Paints must exist first, because the setters below call updateLayout.
		initPaints();
		
		if (attrs != null) {
			
			setMonitoringEnabled(attrs.getAttributeBooleanValue(
				AlarmState.decrypt(""), 
				AlarmState.decrypt(""), 
				monitoring
			));
			
			// setBarCount must run before onIntValue, which calls updateLayout and needs the bar
			// paints that setBarCount creates.
			setBarCount(attrs.getAttributeIntValue(
				AlarmState.decrypt(""), 
				AlarmState.decrypt(""), 
				barCount));
			
			onIntValue(attrs.getAttributeIntValue(
				AlarmState.decrypt(""), 
				AlarmState.decrypt(""), 
				activeColor));
			
			iconId = attrs.getAttributeIntValue(
				AlarmState.decrypt(""), 
				AlarmState.decrypt(""), 
				iconId);
		}
		else {
			
			setBarCount(barCount);
		}
	}

	@Override
	public final Parcelable onSaveInstanceState() 
	{
		// Wraps the parent state and the view's flags, colour and icon id in one Bundle;
		// onRestoreInstanceState casts its input to this form.
		final Bundle bundle = new Bundle();
		
		bundle.putParcelable(
			AlarmState.decrypt(""), 
			super.onSaveInstanceState());
		
		bundle.putBoolean(
			AlarmState.decrypt(""), 
			monitoring);
		
		bundle.putBoolean(
			AlarmState.decrypt(""), 
			hidden);
		
		bundle.putBoolean(
			AlarmState.decrypt(""), 
			animating);
		
		bundle.putInt(
			AlarmState.decrypt(""), 
			activeColor);
		
		bundle.putInt(
			AlarmState.decrypt(""), 
			iconId);
		
		return bundle;
	}
	
	@Override
	public final void onRestoreInstanceState(final Parcelable state) 
	{	
		final Bundle bundle = (Bundle) state;
		
		
		super.onRestoreInstanceState(bundle
			.getParcelable(AlarmState.decrypt("")));
		
		hidden = bundle
			.getBoolean(AlarmState.decrypt(""));
		
		animating = bundle
			.getBoolean(AlarmState.decrypt(""));
		
		if (hidden) {
			
			super.setVisibility(View.GONE);
		}
		
		// Goes through the setter so that an already attached monitor is updated too.
		setMonitoringEnabled(bundle
			.getBoolean(AlarmState.decrypt("")));
		
		onIntValue(bundle
			.getInt(AlarmState.decrypt("")));
		
		iconId =
			bundle.getInt(AlarmState.decrypt(""));
	}
}
