package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.RadioButton;

import drawable.DrawableFactory;

/**
 * A WPRadioButton is just a RadioButton that looks like one of the
 * <code>View</code>'s from Windows Phone 7.
 */
public class WPRadioButton extends RadioButton{
	
	/** Class TAG. */
	public static final String TAG = WPRadioButton.class.getSimpleName();
	
	/** Size of the WPRadioButton. */
	public static int scaledSize = 32;
	 
	/** Are the drawables scaled properly? */
	private static boolean scaled = false;
	
	/** DisplayMetrics for scaling drawables. */
	private DisplayMetrics metrics;

	/** The resources. */
	private Resources resources;
	
	/**
	 * Instantiates a new WPRadioButton.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 */
	public WPRadioButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyDrawable();
	}

	/**
	 * Instantiates a new WPRadioButton.
	 *
	 * @param context the context
	 * @param attrs the attrs
	 * @param defStyle the def style
	 */
	public WPRadioButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyDrawable();
	}
	
	/**
	 * Apply the Drawable to the button. Should be called during the
	 * constructor.
	 */
	private void applyDrawable()
	{
		// Standard scaling method. Call this for any drawables.
		if( !scaled )
		{
			if( resources == null )
				resources = getContext().getResources();
			
			if( metrics == null )
				metrics = resources.getDisplayMetrics();
			
			scaledSize = (int) (scaledSize * metrics.density);
			scaled = true;
		}
		// END standard scaling method.
		
		setButtonDrawable( DrawableFactory.getRadioButtonDrawable() );
	}
}
