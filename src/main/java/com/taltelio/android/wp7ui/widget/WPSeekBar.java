/*
 * Restyles a SeekBar when it is attached to a window: it fetches the progress and thumb drawables
 * from DrawableFactory, forces a 16-pixel layout height, and then refreshes the kept progress
 * drawable whenever window focus or visibility changes.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.SeekBar;

import drawable.DrawableFactory;
import drawable.ProgressDrawable;

/**
 * Simple extension to the <code>SeekBar</code> class, changing the appearance
 * to a WP7 appearance.
 * 
 * @see SeekBar
 */
public class WPSeekBar extends SeekBar {

	/** Class TAG. */
	public static final String TAG = WPSeekBar.class.getSimpleName();
	
	/** The progress drawable. */
	private ProgressDrawable progressDrawable;
	
	public WPSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public WPSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Kept in a field so the focus and visibility callbacks can refresh it; before attach it
		// is null, which they check.
		this.progressDrawable = DrawableFactory.getProgressDrawable();
		
		ViewGroup.LayoutParams params = getLayoutParams();
		// Raw pixels, not scaled by display density.
		params.height = 16;
		
		setLayoutParams( params );
		
		setProgressDrawable( progressDrawable );
		setThumb( DrawableFactory.getThumbDrawable() );
		setThumbOffset( -1 );
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if( progressDrawable != null )
			progressDrawable.refresh();
	}	
	
	@Override
	protected void onWindowVisibilityChanged( int visibility) {
		super.onWindowVisibilityChanged(visibility);
		if( progressDrawable != null )
			progressDrawable.refresh();
	}
}
