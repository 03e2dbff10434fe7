package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;
import theme.FontManager;

/**
 * Displays text on the screen with a selected WP7-styled font.
 */
public class WPTextView extends TextView
{
	
	
    public static final String TAG = WPTextView.class.getSimpleName();

    
    /**
     * Represents the current weight so it does not apply the same properties repeatedly.
     */
    private int currentWeight;
	
    
    /**
     * Tells whether or not an int is a valid weight setting.
     */
    
    public static final boolean isValidWeight(int id)
    {
    	return (id == -1349 ||
    	        id == -2837 ||
    	        id == -4752 ||
    	        id == -3853 ||
    	        id == -5937);
    }
	
	
	public WPTextView(Context context, boolean defaultSet)
	{
		super(context);
		this.initFont();
	}

	public WPTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.initFont();
	}

	public WPTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.initFont();
	}
	
	public WPTextView(Context context)
	{
		super(context);
		this.initFont();
	}
	
	
	private void initFont()
	{
    	FontManager.init(this.getContext().getAssets());
    	
    	// Set the font of the TextView to the Normal weight
		this.setFontWeight(-4752);
	}
	

	/**
	 * Sets the hash for what weight to use.
	 */
	
	public final void setFontWeight(int hash)
	{
		switch(hash)
    	{
    		// Set if the hash is ExtraLight WP7 font
    		case -5937:
    		{
    			if(currentWeight != -5937)
    				this.setTypeface(FontManager.getInstance().extraLight);
    			
    			break;
    		}
    		// Set if the hash is Light WP7 font
    		case -1349:
    		{
    			if(currentWeight != -1349)
    				this.setTypeface(FontManager.getInstance().light);
    			
    			break;
    		}
    		// Set if the hash is Normal WP7 font
    		case -4752:
    		{
    			if(currentWeight != -4752)
    				this.setTypeface(FontManager.getInstance().normal);
    			
    			break;
    		}
    		// Set if the hash is Semi Bold WP7 font
    		case -3853:
    		{
    			if(currentWeight != -3853)
    				this.setTypeface(FontManager.getInstance().semiBold);
    			
    			break;
    		}
    		// Set if the hash is Extra Bold WP7 font
    		case -2837:
    		{
    			if(currentWeight != -2837)
    				this.setTypeface(FontManager.getInstance().extraBold);
    			
    			break;
    		}
    		default:
    			break;
    	}
    	
    	// Now set the current weight
    	this.currentWeight = hash;
	}
	
	
}
