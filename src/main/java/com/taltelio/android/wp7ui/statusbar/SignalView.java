/*
 * Draws a status-bar signal indicator in one of three forms: a row of rising bars lit according to
 * the signal level, a circle with a slash when the level is zero or below, or a filled outline
 * with a dot in airplane mode. A SignalStrengthMonitor, obtained when the view is attached, pushes
 * PhoneState objects into onUpdate. onUpdate stores the airplane, data and level values and calls
 * recalculate only when one of them changed. recalculate fills shared fields (sizes, bar
 * positions, paints, path) that onDraw only reads. A change of call state posts a runnable that
 * asks a StatusBarView parent to show this view during a call and hide it when idle.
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
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewParent;

public final class SignalView extends View implements IntCallback, IntValueProvider, Observers.Listener {
	
	public final static String TAG = SignalView.class.getSimpleName();
	
	/**
	 * level is read as a percentage, since recalculate lights level * barCount / 100 bars. index
	 * is only stored here and returned by getIntValue.
	 */
	private int
	iconColor = Color.WHITE,
	barCount = 5,
	level = 100,
	index;
	
	private float 
	dotSize,
	dotRadius,
	signalWidth,
	signalHeight,
	strokeWidth,
	barWidth,
	barStep;
	private float[] barX, barY;
	private boolean 
	showSignal = true,
	usesIcon = false,
	pathDirty = false,
	dataEnabled = false,
	hidden = false;
	/**
	 * fillPaint draws the airplane outline and dot. strokePaint draws the no-signal circle and
	 * slash. barPaints holds one paint per bar, sized by setBarCount.
	 */
	private final Paint fillPaint, strokePaint;
	private Paint[] barPaints;
	private Path signalPath;
	private SignalStrengthMonitor stateManager;
	
	private Resources resources;
	private DisplayMetrics displayMetrics;
	
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	
	@Override
	public final void onUpdate(final Object state) {
		final PhoneState signalState = (PhoneState)state;
		// stateManager is nulled on detach, so updates that arrive after detaching are ignored
		// here.
		if (signalState == null || stateManager == null) return;
		
		// If what the signal depicts changed, the view needs to be recalculated.
		final boolean recalculate = !(
			usesIcon == signalState.isAirplaneMode() &&
			dataEnabled == signalState.isDataEnabled() &&
			level == signalState.getSignalLevel()
		);
		// If the call state changed, the view needs to be reattached.
		final boolean reAttach = !(
			signalState.getCallState() == callState
		);
		// Assigned before posting because statusBarUpdater reads callState only when it runs.
		callState = signalState.getCallState();
		if (reAttach) post(statusBarUpdater);
		usesIcon = signalState.isAirplaneMode();
		dataEnabled = signalState.isDataEnabled();
		level = signalState.getSignalLevel();
		// The fields are assigned first because recalculate reads usesIcon and level.
		if (recalculate) recalculate();
		
		// Redraw.
		postInvalidate();
	}
	
	public SignalView(final Context context) {
		this(context, null);
	}
	
	public SignalView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SignalView(
		final Context context, 
		final AttributeSet attrs,
		final int defStyle
	) {
		super(context, attrs, defStyle);
		
		fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);
		
		// Read the XML attributes, if any.
		if (attrs != null) {
			// Bar count is applied before the colour, because onIntValue recalculates and must
			// find bar arrays sized to the configured count.
			setShowSignal(
				attrs.getAttributeBooleanValue(
					AlarmState.decrypt(""), AlarmState.decrypt(""), showSignal
				)
			);
			setBarCount(
				attrs.getAttributeIntValue(
					AlarmState.decrypt(""), AlarmState.decrypt(""), barCount
				)
			);
			onIntValue(
				attrs.getAttributeIntValue(
					AlarmState.decrypt(""), AlarmState.decrypt(""), iconColor
				)
			);
			index = attrs.getAttributeIntValue(
				AlarmState.decrypt(""), AlarmState.decrypt(""), index
			);
		} else {
			setBarCount(barCount);
		}
	}
	
	@Override
	public final void setVisibility(final int visibility) {
		// Once hide() has run, outside visibility changes are ignored; hide calls super directly
		// to get past this guard.
		if (!hidden) super.setVisibility(visibility);
	}
	
	public final void hide() {
		hidden = true;
		super.setVisibility(GONE);
	}
	
	@Override
	protected final void onMeasure(final int wspec, final int hspec) {
		final int widthSize = MeasureSpec.getSize(wspec);
		final int heightSize = MeasureSpec.getSize(hspec);
		// Takes the spec sizes whatever the measure mode, so the parent alone decides the size.
		setMeasuredDimension(widthSize, heightSize);
	}
	
	@Override
	public final void onDraw(final Canvas canvas) {
		if (getVisibility() != VISIBLE || hidden == true) return;
		
		if (usesIcon == true && signalPath != null) {
			// The dot's radius is 5% of the height, centred at 45% of the width and half the
			// height.
			canvas.drawPath(signalPath, fillPaint);
			canvas.drawCircle(// dot
				signalWidth * 0.45f, signalHeight * 0.5f, 
				signalHeight * 0.05f, fillPaint
			);
		} else {
			if (level <= 0) {
				// Draw outer circle
				canvas.drawCircle(
					dotRadius, dotRadius, dotRadius - strokeWidth, strokePaint
				);
				
				// Draw a diagonal slash across the circle.
				canvas.drawLine(
					dotSize * 0.85f, dotSize * 0.15f, 
					dotSize * 0.15f, dotSize * 0.85f,
					strokePaint
				);
			} else if (barX != null && barY != null) {
				// Each bar runs from its own top, barY, down to the full height, so later bars
				// with a smaller barY are taller.
				for (int i = 0; i < barCount; ++i)
					canvas.drawRect(
						barX[i], barY[i], 
						barX[i] + barWidth, signalHeight, 
						barPaints[i]
					);
			}
		}
	}
	
	private final void recalculate() {
		// While hidden or not visible the geometry goes stale, and it is refreshed only by the
		// next size change, update or setter call.
		if (getVisibility() != VISIBLE || hidden == true) return;
		
		// applyDimension with the pixel unit returns its input unchanged, so these stay pixel
		// counts. The width is doubled before use.
		signalWidth = 2.0f * dpToPx(getMeasuredWidth());
		signalHeight = dpToPx(getMeasuredHeight());
		
		strokeWidth = signalWidth / dpToPx(30.0f);
		
		// Example with a 20x20 measured size and 5 bars: signalWidth 40, strokeWidth 40/30 ≈ 1.33,
		// barWidth 8 − 1.33·4 ≈ 2.67, barStep 4.
		barWidth = (signalWidth / barCount) - strokeWidth * (barCount - 1);
		barStep = signalHeight / barCount;
		
		// Integer division rounds down, for example level 60 with 5 bars gives 3 lit bars and
		// level 19 gives 0.
		final int activeBars = (level * barCount) / 100;
		// Unlit bars keep the icon's RGB at alpha 102 of 255, about 40% opacity.
		final int disabledColor = Color.argb(
			102, Color.red(iconColor), Color.green(iconColor), Color.blue(iconColor)
		);
		
		// Rebuild the icon path if needed.
		if (usesIcon == true) {
			if (fillPaint != null)
				fillPaint.setColor(iconColor);
			// The path depends on size, so it is rebuilt only when first needed or after
			// onSizeChanged marks it dirty.
			if (signalPath == null || pathDirty == true) {
				// Reset the path.
				signalPath = new Path();
				signalPath.moveTo(signalWidth * 0.1f, signalHeight * 0.3f);
				signalPath.lineTo(0f, signalHeight * 0.3f);
				signalPath.lineTo(signalWidth * 0.03f, signalHeight * 0.5f);
				signalPath.lineTo(0f, signalHeight * 0.7f);
				signalPath.lineTo(signalWidth * 0.03f, signalHeight * 0.7f);
				signalPath.lineTo(signalWidth * 0.1f, signalHeight * 0.6f);
				signalPath.lineTo(signalWidth * 0.2f, signalHeight * 0.6f);
				signalPath.lineTo(signalWidth * 0.15f, signalHeight);
				signalPath.lineTo(signalWidth * 0.2f, signalHeight);
				signalPath.lineTo(signalWidth * 0.3f, signalHeight * 0.6f);
				signalPath.lineTo(signalWidth * 0.45f, signalHeight * 0.6f);
				signalPath.lineTo(signalWidth * 0.45f, signalHeight * 0.4f);
				signalPath.lineTo(signalWidth * 0.3f, signalHeight * 0.4f);
				signalPath.lineTo(signalWidth * 0.2f, 0f);
				signalPath.lineTo(signalWidth * 0.15f, 0f);
				signalPath.lineTo(signalWidth * 0.2f, signalHeight * 0.4f);
				signalPath.lineTo(signalWidth * 0.1f, signalHeight * 0.4f);
				signalPath.lineTo(signalWidth * 0.05f, signalHeight * 0.3f);
				pathDirty = false;
			}
		}
		
		// Rebuild the paints.
		if (strokePaint != null) {
			strokePaint.setColor(iconColor);
			// The stroke is doubled, so the circle, inset by one strokeWidth, keeps its outer edge
			// inside the dot area.
			strokePaint.setStrokeWidth(strokeWidth * 2.0f);
		}
		// The no-signal circle fits the smaller of the height and half the signal width.
		dotSize = Math.min(signalHeight, signalWidth / 2.0f);
		dotRadius = dotSize * 0.5f;
		
		for (int i = 0; i < barCount; ++i) {
			if (barPaints != null && barPaints[i] != null) {
				barPaints[i].setAntiAlias(true);
				barPaints[i].setColor(i < activeBars ? this.iconColor : disabledColor);
				barPaints[i].setStyle(Paint.Style.FILL);
			}
			// Bar positions based on the number of bars.
			if (barX != null && barY != null) {
				// Bars are spaced by barWidth plus one strokeWidth gap; with the example above, x
				// = 0, 4, 8, 12, 16.
				barX[i] = i * (barWidth + strokeWidth);
				// Bar i starts barStep·(barCount − i − 1) from the top, so with 5 bars and barStep
				// 4 the tops are 16, 12, 8, 4, 0.
				barY[i] = barStep * (barCount - (i + 1));
			}
		}
	}
	
	/**
	 * Resources and display metrics are looked up once and cached for later calls.
	 */
	private final float dpToPx(final float dp) {
		if (resources == null)
			resources = getContext().getResources();
		if (displayMetrics == null)
			displayMetrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_PX, dp, displayMetrics
		);
	}
	
	@Override
	protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Marks the path dirty so recalculate rebuilds it at the new size.
		pathDirty = true;
		recalculate();
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Enables the monitor according to showSignal and registers this view for onUpdate calls.
		stateManager = SignalStrengthMonitor.getInstance(getContext());
		if (stateManager != null) {
			stateManager.setEnabled(showSignal);
			stateManager.attach(this);
		}
	}
	
	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (stateManager != null)
			stateManager.removeListener(this);
		// Cleared so onUpdate stops acting until the next attach.
		stateManager = null;
	}
	
	@Override
	public final int getIntValue() {
		return index;
	}
	
	private void setShowSignal(final boolean showSignal) {
		this.showSignal = showSignal;
		if (stateManager != null)
			stateManager.setEnabled(showSignal);
	}
	
	private synchronized void setBarCount(final int barCount) {
		this.barCount = barCount;
		// Each call replaces the paints and position arrays, then recalculates so the new bars get
		// colours and positions.
		barPaints = new Paint[barCount];
		for (int i = 0; i < barCount; ++i)
			barPaints[i] = new Paint(Paint.ANTI_ALIAS_FLAG);
		barX = new float[barCount];
		barY = new float[barCount];
		recalculate();
		postInvalidate();
	}
	
	@Override
	public final void onIntValue(final int color) {
		this.iconColor = color;
		recalculate();
		postInvalidate();
	}
	
	@Override
	public final Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		// Stores the superclass state alongside this view's settings, and onRestoreInstanceState
		// expects the same Bundle shape.
		bundle.putParcelable(AlarmState.decrypt(""), super.onSaveInstanceState());
		bundle.putBoolean(AlarmState.decrypt(""), showSignal);
		bundle.putInt(AlarmState.decrypt(""), iconColor);
		bundle.putInt(AlarmState.decrypt(""), barCount);
		bundle.putInt(AlarmState.decrypt(""), index);
		bundle.putBoolean(AlarmState.decrypt(""), hidden);
		return bundle;
	}
	
	@Override
	public final void onRestoreInstanceState(final Parcelable state) {
		final Bundle bundle = (Bundle)state;
		super.onRestoreInstanceState(bundle.getParcelable(AlarmState.decrypt("")));
		setShowSignal(bundle.getBoolean(AlarmState.decrypt("")));
		// The colour is set before setBarCount, so the freshly built bar paints take the restored
		// colour.
		onIntValue(bundle.getInt(AlarmState.decrypt("")));
		setBarCount(bundle.getInt(AlarmState.decrypt("")));
		index = bundle.getInt(AlarmState.decrypt(""));
		hidden = bundle.getBoolean(AlarmState.decrypt(""));
	}
	
	private final Runnable statusBarUpdater = new Runnable() {
		@Override
		public final void run() {
			// Any Throwable from the parent calls is caught and dropped, leaving visibility as it
			// was.
			try {
				if (callState == TelephonyManager.CALL_STATE_IDLE) {
					final ViewParent parent = getParent();
					if (parent != null && parent instanceof StatusBarView)
						((StatusBarView)parent).hideChild(SignalView.this);
				} else {
					final ViewParent parent = getParent();
					if (parent != null && parent instanceof StatusBarView)
						((StatusBarView)parent).showChild(SignalView.this);
				}
			} catch (Throwable t) {}
		}
	};
	
}
