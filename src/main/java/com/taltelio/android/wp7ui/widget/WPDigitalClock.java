/*
 * Shows a text clock whose text is replaced each time the shared ClockStatus source calls onUpdate
 * with a TimeSnapshot, and links to that source only between onAttachedToWindow and
 * onDetachedFromWindow. The showSeconds flag goes to the source's setEnabled at attach time and
 * whenever it changes while attached. Once hide() sets the hidden flag, later setVisibility calls
 * are ignored. That flag, showSeconds and tickCount are carried through a Bundle across
 * instance-state save and restore.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewGroup.MarginLayoutParams;

import com.taltelio.android.wp7ui.statusbar.ClockStatus;
import com.taltelio.android.wp7ui.statusbar.IntValueProvider;
import com.taltelio.android.wp7ui.statusbar.Observers;
import com.taltelio.android.wp7ui.statusbar.TimeSnapshot;

/**
 * Digital clock widget that shows the time provided by the shared clock status
 * and can be hidden permanently.
 */
public final class WPDigitalClock
extends WPTextView
implements IntValueProvider, Observers.Listener {
	
	public static final String TAG = WPDigitalClock.class.getSimpleName();
	
	/**
	 * The shared clock status source, set while attached to a window.
	 */
	private ClockStatus clockSource;
	/**
	 * Reported by getIntValue and kept through saved instance state.
	 */
	private int tickCount;
	private boolean showSeconds = true;
	private boolean hidden = false;

	private void setShowSeconds(final boolean value){
		showSeconds = value;
		
		// Before attach the source is null, so the flag is only stored; onAttachedToWindow applies
		// it later.
		if (clockSource != null)
			clockSource.setEnabled(showSeconds);
	}
	
	@Override
	public final void setVisibility(final int visibility){
		// Once hidden, every visibility request is dropped, so the clock stays in the collapsed
		// layout set by hide().
		if (!hidden){
			super.setVisibility(visibility);
			invalidate();
		}
	}
	
	/**
	 * Hides this digital clock so that it can't be set visible
	 * by any means.
	 */
	public final void hide(){
		hidden = true;
		
		// Hide the text.
		if (hidden){
			setText(StringDecoder.decode(""));
			
			setMinWidth(0);
			setWidth(0);
			
			// Layout params can be null before the view has a parent, so width and margins are
			// only zeroed when params exist.
			final LayoutParams params = getLayoutParams();
			if (params != null)
				params.width = 0;
			
			// Make sure it is free of margins
			try {
				if (params instanceof MarginLayoutParams)
					((MarginLayoutParams)params).setMargins(0, 0, 0, 0);
			} catch (final Throwable ex){}
			
			// Set the new layout params.
			if (params != null)
				setLayoutParams(params);
		}
		// Simply make it GONE.
		else
			super.setVisibility(GONE);
		
		invalidate();
	}
	
	@Override
	protected final void onDraw(final Canvas canvas){
		// Drawing is skipped when the view is not VISIBLE, except once the hidden flag is set.
		if (getVisibility() == VISIBLE || hidden)
			super.onDraw(canvas);
	}
	
	/**
	 * Attaches this clock to the shared clock status.
	 */
	@Override
	protected final void onAttachedToWindow(){
		super.onAttachedToWindow();
		
		clockSource = ClockStatus.getInstance(getContext());
		
		// The stored showSeconds is applied before this listener is registered with the source.
		clockSource.setEnabled(showSeconds);	
		clockSource.attach(this);
	}

	@Override
	protected final void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		
		if (clockSource != null)
			clockSource.detach(this);
		
		// Cleared so a later setShowSeconds only stores the flag instead of reaching a detached
		// source.
		clockSource = null;
	}
	
	@Override
	public final int getIntValue(){
		return tickCount;
	}
	
	@Override
	public final void onUpdate(final Object value){
		// Each update must carry a TimeSnapshot; any other type throws ClassCastException here.
		setText(((TimeSnapshot)value).formatTime());
	}
	
	private void loadAttributes(final AttributeSet attrs){
		setShowSeconds(
			attrs.getAttributeBooleanValue(
				StringDecoder.decode(""),
				StringDecoder.decode(""),
				showSeconds));
	}
	
	public WPDigitalClock(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		loadAttributes(attrs);
	}
	
	public WPDigitalClock(final Context context, final AttributeSet attrs){
		super(context, attrs);
		loadAttributes(attrs);
	}
	
	/**
	 * No attributes to read, so showSeconds keeps its default of true.
	 */
	public WPDigitalClock(final Context context){
		super(context);
	}

	@Override
	public final Parcelable onSaveInstanceState(){
		final Bundle state = new Bundle();
		
		state.putParcelable(StringDecoder.decode(""), super.onSaveInstanceState());
		
		state.putBoolean(StringDecoder.decode(""), hidden);
		state.putBoolean(StringDecoder.decode(""), showSeconds);
		state.putInt(StringDecoder.decode(""), tickCount);
		
		return state;
	}
	
	@Override
	public final void onRestoreInstanceState(final Parcelable state){
		final Bundle bundle = (Bundle) state;
		super.onRestoreInstanceState(bundle.getParcelable(StringDecoder.decode("")));
		
		hidden = bundle.getBoolean(StringDecoder.decode(""));
		// Calls super.setVisibility because the overridden setVisibility ignores requests once
		// hidden is true.
		if (hidden)
			super.setVisibility(GONE);
		
		setShowSeconds(bundle.getBoolean(StringDecoder.decode("")));
		tickCount = bundle.getInt(StringDecoder.decode(""));
	}

}
