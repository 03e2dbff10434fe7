package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.CheckBox;

import drawable.DrawableFactory;

public class WPCheckBox extends CheckBox {
	
	public static final String TAG = WPCheckBox.class.getSimpleName();
	
	/**
	 * The size of the checkbox drawable <b>without</b> taking density into account.
	 */
	public static int baseSize = 26;
	
	//======= OPTIMIZATION =========================
	
	private static boolean densityApplied = false;
	private Resources resources;
	private DisplayMetrics metrics;
	
	public WPCheckBox(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		
		initButton();
	}

	public WPCheckBox(final Context context, final AttributeSet attrs){
		super(context, attrs);
		
		initButton();
	}
	
	public WPCheckBox(final Context context){
		super(context);
		
		initButton();
	}
	
	/**
	 * Sets the button drawable up, as well as everything else having to do with button.
	 */
	private void initButton(){
		// Apply density once.
		if (!densityApplied){
			if (resources == null)
				resources = getContext().getResources();
			if (metrics == null)
				metrics = resources.getDisplayMetrics();
			
			baseSize = (int)(baseSize * metrics.density);
			densityApplied = true;
		}
		
		setButtonDrawable(DrawableFactory.checkBoxButton());
	}

}
