/*
 * Custom view that draws a one-colour alarm clock icon and shows it only while the AlarmState it
 * receives is on. Attached to a window, it registers with SettingsStateMonitor; onUpdate takes the
 * state, sets visibility, rebuilds geometry in updateLayout and schedules a redraw. onDraw uses
 * only the shapes updateLayout stored, so size, colour and state changes each call updateLayout.
 * hidePermanently overrides later visibility requests, and the enabled flag, hidden flag, colour
 * and index are kept in the instance-state Bundle.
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

/**
 * Draws a Windows Phone 7 style alarm clock icon.
 *
 */
public final class AlarmView
		extends View
		implements IntCallback, IntValueProvider, Observers.Listener {

	public static final String TAG = AlarmView.class.getSimpleName();

	private int color = Color.WHITE;

	private boolean forceHidden = false;

	private boolean enabled = true;

	private boolean alarmActive = false;

	@Override
	public final void onUpdate(final Object object) {

		// The object must be an AlarmState; any other type throws ClassCastException.
		alarmActive = ((AlarmState) object).getEnabled();
		// Goes through the override, so a permanently hidden view stays gone.
		setVisibility(alarmActive ? VISIBLE : GONE);
		// Layout runs after the visibility change, because updateLayout returns early unless the
		// view is visible and active.
		updateLayout();
		postInvalidate();

	}

	private final Paint
			fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			accentPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public AlarmView(final Context context) {
		this(context, null);
	}

	public AlarmView(final Context context, final AttributeSet attrs) {
		this(context, attrs, -1);
	}

    public AlarmView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
	    if ( attrs != null ) {
		    if ( attrs != null ) {
			    // Each attribute falls back to the current field value when absent; colour goes
			    // through onIntValue so its path matches later colour changes.
			    setAlarmEnabled(attrs.getAttributeBooleanValue(
					    AlarmState.decrypt(""), AlarmState.decrypt(""), enabled));
			    index = attrs.getAttributeIntValue(
					    AlarmState.decrypt(""), AlarmState.decrypt(""), index);
			    onIntValue(attrs.getAttributeIntValue(
					    AlarmState.decrypt(""), AlarmState.decrypt(""), color));
		    }
	    }

	    fillPaint.setAntiAlias(true);
	    fillPaint.setStyle(Paint.Style.FILL);

	    strokePaint.setAntiAlias(true);
	    strokePaint.setStyle(Paint.Style.STROKE);

	    accentPaint.setAntiAlias(true);
	    accentPaint.setStyle(Paint.Style.FILL);

    }

	@Override
	public final void setVisibility(final int visibility) {
		// Once forceHidden is set, callers cannot show the view again; only direct calls to
		// super.setVisibility get past this.
		if ( !forceHidden ) super.setVisibility(visibility);
	}

	public final void hidePermanently() {
		forceHidden = true;
		super.setVisibility(GONE);
	}

	@Override protected final void onMeasure(final int widthSpec, final int heightSpec) {

		int widthSize = MeasureSpec.getSize(widthSpec);

		int heightSize = MeasureSpec.getSize(heightSpec);

		// Zero sizes skip the adjustment. Otherwise the longer side is clamped to the shorter one,
		// so 40 wide by 100 high becomes 40 by 40. An integer ratio of 1, such as 100 high by 60
		// wide, leaves both sizes unchanged.
		if ( heightSize != 0 && widthSize != 0 && heightSize + widthSize != 0 ) {
			final int ratio = heightSize / widthSize;
			if ( ratio != 1 ) {
				if ( heightSize > widthSize ) {
					heightSize = Math.round(widthSize * 20 / 20);
				} else {
					widthSize = Math.round(heightSize * 20 / 20);
				}
			}
		}

		setMeasuredDimension(widthSize, heightSize);

	}

	private int index;

	/**
	 * Support method for {@link View#onDraw(Canvas)}.
	 */
	@Override public final void onDraw(final Canvas canvas) {

		// Same guard as updateLayout, so shapes are drawn only under the conditions that build
		// them.
		if ( getVisibility() != View.VISIBLE || !alarmActive ) return;

		canvas.drawCircle(centerX, centerY, radius, strokePaint);
		canvas.drawRoundRect(hourHand, 1, 1, accentPaint);
		canvas.drawRoundRect(minuteHand, 1, 1, accentPaint);
		// Two filled 195-degree wedges sit in the top corners, starting at 130 and 210 degrees.
		canvas.drawArc(leftArc, 130f, 195f, true, fillPaint);
		canvas.drawArc(rightArc, 210f, 195f, true, fillPaint);

	}

	private float viewWidth;

	private float viewHeight;

	private float strokeUnit;

	private float centerX;

	private float centerY;

	private float radius;

	private RectF hourHand;

	private RectF minuteHand;

	private RectF leftArc;

	private RectF rightArc;

	private void updateLayout() {

		if ( getVisibility() != View.VISIBLE || !alarmActive ) return;

		// Measured sizes are already pixels; COMPLEX_UNIT_PX returns the value unchanged.
		viewWidth = toPixels(getMeasuredWidth());
		viewHeight = toPixels(getMeasuredHeight());
		// The stroke unit is a twentieth of the width, rounded, with a floor of 2.2; width 100
		// gives 5 and width 30 gives 2.2.
		strokeUnit = toPixels(Math.max(2.2f, Math.round(viewWidth / 20f)));
		centerX = viewWidth / 2;
		centerY = viewHeight / 2;
		// The radius leaves two stroke units of margin inside half the width; width 100 gives 50 -
		// 10 = 40.
		radius = centerX - strokeUnit * 2;
		// The hour hand runs down from near the top to the centre, the minute hand right from the
		// centre, each 0.2 of the centre coordinate thick.
		hourHand = new RectF(centerX * 0.9f, strokeUnit * 3.8f, centerX * 1.1f, centerY);
		minuteHand = new RectF(centerX * 0.9f, centerY * 0.9f, viewWidth - strokeUnit * 3.8f, centerY * 1.1f);
		leftArc = new RectF(0f, 0f, strokeUnit * 4f, strokeUnit * 4f);
		rightArc = new RectF(viewWidth - strokeUnit * 4f, 0f, viewWidth, strokeUnit * 4f);
		// Colours are set only here, so a colour from onIntValue takes effect when updateLayout
		// passes its guard.
		strokePaint.setColor(color);
		fillPaint.setColor(color);
		accentPaint.setColor(color);
		strokePaint.setStrokeWidth(strokeUnit);

	}

	@Override protected final void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateLayout();
	}

	private Resources resources;

	private DisplayMetrics metrics;

	private float toPixels(final float value) {
		// Resources and display metrics are fetched once and then reused.
		if ( resources == null )
			resources = this.getContext().getResources();
		if ( metrics == null )
			metrics = resources.getDisplayMetrics();
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, value, metrics);
	}

	private SettingsStateMonitor manager;

	@Override protected final void onAttachedToWindow() {

		super.onAttachedToWindow();

		// The monitor receives the enabled flag before this view is attached; setAlarmEnabled
		// forwards later changes while the monitor is held.
		manager = SettingsStateMonitor.getInstance(getContext());
		if ( manager != null ) {
			manager.setEnabled(enabled);
			manager.attach(this);
		}

	}

	@Override protected final void onDetachedFromWindow() {

		super.onDetachedFromWindow();

		// Clearing the field stops setAlarmEnabled from forwarding to a monitor this view no
		// longer listens to.
		if ( manager != null ) manager.removeListener(this);
		manager = null;

	}

	/**
	 * Support method for {@link IntValueProvider#getIntValue()}.
	 */
	@Override
	public final int getIntValue() {
		// Returns the index read from attributes or restored state; no other code in this class
		// changes it.
		return index;
	}

	private void setAlarmEnabled(final boolean enabled) {
		this.enabled = enabled;
		if ( manager != null ) manager.setEnabled(this.enabled);
	}

	@Override
	public final void onIntValue(final int value) {
		color = value;
		updateLayout();
		postInvalidate();
	}

	@Override public final Parcelable onSaveInstanceState() {
		// The parent state is nested in the Bundle, and onRestoreInstanceState casts its input
		// back to a Bundle, so both methods must keep this format.
		final Bundle bundle = new Bundle();
		bundle.putParcelable(AlarmState.decrypt(""),
			super.onSaveInstanceState());
		bundle.putBoolean(AlarmState.decrypt(""), enabled);
		bundle.putBoolean(AlarmState.decrypt(""), forceHidden);
		bundle.putInt(AlarmState.decrypt(""), color);
		bundle.putInt(AlarmState.decrypt(""), index);
		return bundle;
	}

	@Override public final void onRestoreInstanceState(final Parcelable state) {
		final Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable(AlarmState.decrypt("")));
		// Once forceHidden is true, the override ignores requests, so GONE is applied through
		// super directly.
		forceHidden = bundle.getBoolean(AlarmState.decrypt(""));
		if ( forceHidden ) super.setVisibility(View.GONE);
		setAlarmEnabled(bundle.getBoolean(AlarmState.decrypt("")));
		// Colour goes through onIntValue so layout and redraw follow; index is set directly, last.
		onIntValue(bundle.getInt(AlarmState.decrypt("")));
		index = bundle.getInt(AlarmState.decrypt(""));
	}

}
