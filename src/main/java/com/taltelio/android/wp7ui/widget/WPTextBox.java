package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import drawable.DrawableFactory;
import theme.FontManager;
import theme.Theme;

/**
 * Windows Phone 7 Text Box Control
 * 
 * Represents a control that a user can use to enter text.
 */
public class WPTextBox extends LinearLayout
{

    
	public static final String TAG = WPTextBox.class.getSimpleName();
    
    
	/**
	 * Is control locked?
	 */
	protected boolean locked = false;
	
	/**
	 * Spell check flag from the attributes.
	 */
	protected boolean spellCheck = false;
	
	/**
	 * The input box.
	 */
	protected WPTextBoxView inputBox;
	
	/**
	 * <code>WPTextView</code> showing the header text.
	 */
	protected WPTextView headerView;
	
	/**
	 * The header text shown above the input box.
	 */
	protected String headerText = StringDecoder.decode("");
	
	
	public WPTextBox(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		// Set the orientation to vertical
		this.setOrientation(LinearLayout.VERTICAL);
		
		// Initialize the views
		inputBox = new WPTextBoxView(getContext());
		headerView = new WPTextView(getContext());
		
		// Hide the header if there is no text
		if(StringDecoder.decode("").equals(headerText))
		{
			headerView.setVisibility(View.GONE);
		}
		
		// Add the views to the orientation
		this.addView(headerView);
		this.addView(inputBox);
		
		// Read the attributes
        final Resources res = this.getContext().getResources();
        final String packageName = this.getContext().getPackageName();
        
        // Retrieve the attributes from the XML
        final String textVal = attrs.getAttributeValue(StringDecoder.decode(""),
        		StringDecoder.decode(""));
        final String hintVal = attrs.getAttributeValue(StringDecoder.decode(""),
        		StringDecoder.decode(""));
        final String headerVal = attrs.getAttributeValue(StringDecoder.decode(""),
        		StringDecoder.decode(""));
        
    	// Set text from attribute
    	setInputText(Theme.resolveString(res, packageName, textVal));
    	
    	// Set hint text from attribute
		this.inputBox.setHintText(Theme.resolveString(res, packageName, hintVal));
		
		// Set header text from attribute
    	setHeaderText(Theme.resolveString(res, packageName, headerVal));
    	
    	// Set if its locked from attribute
    	this.locked = attrs.getAttributeBooleanValue(StringDecoder.decode(""),
    			StringDecoder.decode(""), false);
    	this.inputBox.setLocked(this.locked);
    	
    	// If the theme is spell checked from attribute
    	this.spellCheck = attrs.getAttributeBooleanValue(StringDecoder.decode(""),
    			StringDecoder.decode(""), false);
    	this.inputBox.setSpellCheck(this.spellCheck);
	}
	
	
	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		
		this.inputBox.setEnabled(enabled);
	}
	
	
	/**
	 * Sets the <code>Text</code> attribute.
	 */
	
	private void setInputText(String text)
	{
		this.inputBox.setText(text);
	}

	/**
	 * Sets the <code>Header</code> attribute.
	 */
	
	private void setHeaderText(String header)
	{
		// Remember the header text
		this.headerText = header;
		
		if(!StringDecoder.decode("").equals(this.headerText))
			this.headerView.setVisibility(View.VISIBLE);
		
		// Set the text attribute
		this.headerView.setText(headerText);
	}
	
	
	// Listeners Begin //
	
	
	/**
	 * Sets the <code>Key</code> event listener.
	 */
	
	@Override
	public void setOnKeyListener(View.OnKeyListener onKeyListener)
	{
		this.inputBox.setOnKeyListener(onKeyListener);
	}
	
	/**
	 * Sets the <code>Click</code> event listener.
	 */
	
	@Override
	public void setOnClickListener(View.OnClickListener onClickListener)
	{
		this.inputBox.setOnClickListener(onClickListener);
	}
	
	/**
	 * Sets the <code>FocusChange</code> event listener.
	 */
	
	@Override
	public void setOnFocusChangeListener(final View.OnFocusChangeListener onFocusChangeListener)
	{
		// The input box keeps its own focus handling, then the listener is told
		this.inputBox.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				inputBox.onFocusChange(v, hasFocus);
				
				if(onFocusChangeListener != null)
					onFocusChangeListener.onFocusChange(v, hasFocus);
			}
		});
	}
	
	/**
	 * Sets the <code>Touch</code> event listener.
	 */
	
	@Override
	public void setOnTouchListener(View.OnTouchListener onTouchListener)
	{
		this.inputBox.setOnTouchListener(onTouchListener);
	}

	/**
	 * Sets the <code>LongClick</code> event listener.
	 */
	
	@Override
	public void setOnLongClickListener(View.OnLongClickListener onLongClickListener)
	{
		this.inputBox.setOnLongClickListener(onLongClickListener);
	}
	
	
	// Listeners End //
	
	
	// Save and Load Instance State Begin //
	
	
	@Override
	protected Parcelable onSaveInstanceState()
	{
		// Bundle for storing variables
		final Bundle b = new Bundle();
		
		// Save variables
		b.putParcelable(StringDecoder.decode(""),
				                 super.onSaveInstanceState());
		
		// Put the input text
		b.putString(StringDecoder.decode(""),
				inputBox.getText().toString());
		
		// Put the header text
		b.putString(StringDecoder.decode(""),
				headerView.getText().toString());
		
		return b;
	}
	
	
	@Override
	protected void onRestoreInstanceState(Parcelable p)
	{
		final Bundle b = (Bundle) p;
		
		// Restore super information
		super.onRestoreInstanceState(b.getParcelable(StringDecoder.decode("")));
		
		// Restore the input text
		this.setInputText(b.getString(StringDecoder.decode("")));
		
		// Restore the header text
		
		this.setHeaderText(b.getString(StringDecoder.decode("")));
	}
	
	
	// Save and Load Instance State End //
	
	
	
	// Text Box View Begin //
	
	
	/**
	 * Windows Phone 7 Text Box Control
	 * 
	 * Represents a control that a user can use to enter text.
	 */
	
	public static class WPTextBoxView extends EditText
									  implements View.OnFocusChangeListener
	{
		
		
		/**
		 * Is control locked?
		 */
		private boolean locked = false;
		
		/**
		 * Spell check flag.
		 */
		private boolean spellCheck = false;
		
		/**
		 * The hint text (instead of header).
		 */
		private String hintText;
		
        /**
         * Used to show the input keyboard.
         */
        private InputMethodManager inputMethodManager;
        
        /**
         * Used to know what state the box is currently in.
         */
        private int currentState;
		
        
		public WPTextBoxView(Context context, AttributeSet attrs, int defStyle)
		{
            super(context, attrs, defStyle);
            this.readAttributes(attrs);
            this.init();
		}

		public WPTextBoxView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			this.readAttributes(attrs);
			this.init();
		}

		public WPTextBoxView(Context context)
		{
			super(context);
			this.init();
		}
        
        
		/**
		 * Reads the XML attributes and sets them in this object.
		 */
        
        private void readAttributes(AttributeSet attrs)
        {
            final Resources res = this.getContext().getResources();
            final String packageName = this.getContext().getPackageName();
            
            // Retrieve the attributes from the XML
            final String textVal = attrs.getAttributeValue(StringDecoder.decode(""),
            		StringDecoder.decode(""));
            final String hintVal = attrs.getAttributeValue(StringDecoder.decode(""),
            		StringDecoder.decode(""));
            
            // Set initial text
            this.setText(Theme.resolveString(res, packageName, textVal));
            
            // Pull the theme attribute here for our hint text
            this.hintText = Theme.resolveString(res, packageName, hintVal);
            
            // If the theme is locked from attribute
            this.locked = attrs.getAttributeBooleanValue(StringDecoder.decode(""),
            		StringDecoder.decode(""), false);
            this.setLocked(this.locked);
            
            // If the theme is spell checked from attribute
            this.spellCheck = attrs.getAttributeBooleanValue(StringDecoder.decode(""),
            		StringDecoder.decode(""), false);
        }
        
        
		/**
		 * Used to perform most object initialization.
		 */
        
        private void init()
        {
    		// Set the font
            FontManager.init(this.getContext().getAssets());
            this.setTypeface(FontManager.getInstance().normal);
            
            // Initialize the input box manager
            this.inputMethodManager = (InputMethodManager) this.getContext()
    		.										getSystemService(StringDecoder.decode(""));
            
            this.setOnFocusChangeListener(this);
            
            // If the text set is what is left over from defaults - and there IS a hint
    		if(StringDecoder.decode("").equals(this.getText().toString()) && hintText != null)
    			this.setText(hintText);
    		
    		// Set the default state depending on if focused, enabled and/or locked:
    		// -2763 focused, -3671 unlocked, -6794 locked, -5923 disabled.
    		if(this.isFocused())
    			this.applyState(-2763);
    		else if(this.isEnabled())
    			this.applyState(-3671);
    		else if(this.locked)
    			this.applyState(-6794);
    		else
    			this.applyState(-5923);
        }
        
        
		/**
		 * Applies the disabled state when disabled and the unlocked or focused
		 * state when enabled; a locked view stays locked and disabled.
		 */

		@Override
		public void setEnabled(boolean en)
		{
			// Execute normal enabled handling of Android
			super.setEnabled(en && !this.locked);
			
			if(!en && this.currentState != -6794)
				applyState(-5923);
			else if(en && !this.locked)
				applyState(this.isFocused() ? -2763 : -3671);
		}
		
		
		/** Sets the hint text.
		 * 
		 * @param hint
		 * 	the hint
		 */
		
		public final void setHintText(String hint)
		{
			this.hintText = hint;
			
			// Show it now if the box is still empty
			if(StringDecoder.decode("").equals(this.getText().toString()) && hint != null)
				this.setText(hint);
		}
		
		/**
		 * Sets the spell check flag.
		 * 
		 * @param spell
		 * 	if the text will be spell checked
		 */

		public final void setSpellCheck(boolean spell)
		{
			this.spellCheck = spell;
		}

		
		/**
		 * Sets whether or not the view is locked. A locked view is shown
		 * in the locked state and disabled; unlocking enables it.
		 */
		public final void setLocked(boolean lock)
		{
			this.locked = lock;
			
			if(this.locked)
				applyState(-6794);
			else
				this.setEnabled(true);
		}
		
		
		/** Applies a state to the TextView. */
		private void applyState(int newState)
		{
			switch(newState)
			{
				// Disabled
				case -5923:
				{
					if(this.currentState != -5923 &&
					   this.currentState != -6794)
					{
						this.setBackgroundDrawable(DrawableFactory.getDrawable(4));
						this.setTextColor(Theme.disabledTextColor);
						
						// Disable the text view
						super.setEnabled(false);
						break;
					}
					
					return;
				}
				// Locked
				case -6794:
				{
					if(this.currentState != -6794)
					{
						this.setBackgroundDrawable(DrawableFactory.getDrawable(3));
						this.setTextColor(Color.WHITE);
						
						// Disable the text view & mark as view's disabled purposefully
						super.setEnabled(false);
						break;
					}
					
					return;
				}
				// Unlocked
				case -3671:
				{
					// A disabled view takes the disabled state instead
					if(!isEnabled())
					{
						applyState(-5923);
						return;
					}
					
					if(this.currentState != -3671)
					{
						this.setBackgroundDrawable(DrawableFactory.getDrawable(2));
						this.setTextColor(Color.BLACK);
						break;
					}
					
					return;
				}
				// Focused
				case -2763:
				{
					// A disabled view takes the disabled state instead
					if(!isEnabled())
					{
						applyState(-5923);
						return;
					}
					
					if(this.currentState != -2763)
					{
						this.setBackgroundDrawable(DrawableFactory.getDrawable(1));
						this.setTextColor(Color.BLACK);
						break;
					}
					
					return;
				}
			}
			
			this.currentState = newState;
		}
		
		
		/**
		 * Handle selecting the theme when focused changes.
		 */

		@Override
		public void onFocusChange(View v, boolean hasFocus)
		{
			// If we're focused
			if(hasFocus)
			{
                // Unhint when clicked
				if(this.getText().toString().equals(this.hintText))
					this.setText(StringDecoder.decode(""));
				
				this.applyState(-2763);
				
				// Request keyboard show!
				this.inputMethodManager.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
			else
			{
				if(StringDecoder.decode("").equals(this.getText().toString()))
				{
					// Put back the hint text
					this.setText(this.hintText);
				}
				
				this.applyState(-3671);
			}
		}

		
		@Override
		public void onWindowFocusChanged(boolean hasWindowFocus)
		{
			// Execute necessary Android functionality
			super.onWindowFocusChanged(hasWindowFocus);
			
			// Re-set the state & apply it - invalidate the current.
			int state = this.currentState;
			this.currentState = -1;
			this.applyState(state);
		}
		
		@Override
		protected void onWindowVisibilityChanged(int visibility)
		{
			// Execute necessary Android functionality
			super.onWindowVisibilityChanged(visibility);
			
			// Re-set the state & apply it - invalidate the current.
			int state = this.currentState;
			this.currentState = -1;
			this.applyState(state);
		}

	}
	
	
	// Text Box View End //

}
