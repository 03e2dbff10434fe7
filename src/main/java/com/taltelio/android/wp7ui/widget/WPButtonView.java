package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.taltelio.android.wp7ui.app.WPAlertDialog;
import drawable.DrawableFactory;
import theme.FontManager;
import theme.Theme;

public class WPButtonView extends Button implements View.OnClickListener {
	
	public static final String TAG = WPButtonView.class.getSimpleName();
	
	protected int state;
	private boolean accented = false;
	private int padding;
	private DialogClickHolder clickHolder = new DialogClickHolder();
	
	/**
	 * This class allows button views to be associated with {@link WPAlertDialog} objects and respond
	 * accordingly to being clicked.
	 */
	private static final class DialogClickHolder {
		
		public WPAlertDialog dialog;
		public int which;
		public DialogInterface.OnClickListener listener =
			new DialogInterface.OnClickListener() {
			public final void onClick(final DialogInterface dialog, final int which){}
		};
		
	}

	/**
	 * Called when the state of the button has changed.
	 */
	protected void onStateChanged(){
		
	}
	
	@Override
	public void setEnabled(final boolean enabled){
		super.setEnabled(enabled);
		applyState(-2763);
	}
	
	/**
	 * Sets the style of the {@link WPButtonView} as accented.
	 * 
	 * @param accented boolean value to accent the button
	 */
	public final void setAccented(final boolean accented){
		this.accented = accented;
		
		applyState(-5923);
		applyState(-2763);
	}
	
	/**
	 * Applies the current state of the button.
	 * 
	 * @param state state to set
	 */
	private final void applyState(int state){
		switch (state){
		case -2763: /* If the button is enabled */
			if (!isEnabled()){
				// A disabled button takes the disabled state instead.
				applyState(-5923);
				return;
			}
			else {
				if (this.state == -2763) return; // Already in this state.
				
				if (accented)
					setBackgroundDrawable(DrawableFactory.getDrawable(Theme.isDark() ? 4 : 8, padding, padding));
				else
					setBackgroundDrawable(DrawableFactory.getDrawable(Theme.isDark() ? 1 : 5, padding, padding));
				
				setTextColor(Theme.isDark() ? Color.WHITE : Color.BLACK);
			}
		break;
		case -5923: /* If the button is disabled */
			if (this.state == -5923) return; // Already in this state.
			
			setBackgroundDrawable(DrawableFactory.getDrawable(Theme.isDark() ? 3 : 7, padding, padding));
			setTextColor(Theme.isDark() ? Theme.textColor : Color.BLACK);
		break;
		case -4562: /* If the button has been released or unfocused */
			if (this.state == -4562) return; // Already in this state.
			
			applyState(-2763);
		break;
		case -3671: /* If the button has been pressed or focused */
			if (this.state == -3671) return; // Already in this state.
			
			setBackgroundDrawable(DrawableFactory.getDrawable(Theme.isDark() ? 2 : 6, padding, padding));
			setTextColor(Theme.isDark() ? Color.BLACK : Color.WHITE);
		break;
		default: break;
		}
		
		this.state = state;
		onStateChanged();
	}

	@Override
	public boolean onTouchEvent(final MotionEvent event){
		if (isEnabled()){
			switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:
				applyState(-3671);
			break;
			case MotionEvent.ACTION_UP:
				applyState(-4562);
			break;
			case MotionEvent.ACTION_CANCEL:
				applyState(-4562);
			break;
			default: break;
			}
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onFocusChanged(final boolean focused, final int direction, final Rect prevRect){
		super.onFocusChanged(focused, direction, prevRect);
		
		if (focused) applyState(-3671);
		else applyState(-4562);
	}

	@Override
	public void onWindowFocusChanged(final boolean focused){
		super.onWindowFocusChanged(focused);
		
		state = -3671;
		applyState(-2763);
	}
	
	@Override
	protected void onWindowVisibilityChanged(final int visibility){
		super.onWindowVisibilityChanged(visibility);
		
		state = -3671;
		applyState(-2763);
	}
	
	/**
	 * Sets the button listener for this {@link WPButtonView}, and specific click button.
	 * When the button view is clicked, the listener will be invoked for the specific button
	 * with respect to {@code which}.
	 * 
	 * @param dl dialog listener to set
	 * @param which the button to invoke
	 */
	public final void setDialogClickListener(final DialogInterface.OnClickListener dl, final int which){
		clickHolder.listener = dl;
		clickHolder.which = which;
	}
	
	/**
	 * Sets the dialog associated with this {@link WPButtonView}.
	 * @param dialog dialog to set
	 */
	public final void setDialog(final WPAlertDialog dialog){
		clickHolder.dialog = dialog;
	}
	
	/**
	 * On click method for button. If this button is associated with a dialog and dialog listener,
	 * then the dialog listener's click method will be invoked with respect to that set button.
	 */
	@Override
	public void onClick(final View v){
		if ((clickHolder != null) && (clickHolder.dialog != null) && (clickHolder.listener != null))
			clickHolder.listener.onClick(clickHolder.dialog, clickHolder.which);
	}
	
	public WPButtonView(final Context context, final AttributeSet attrs, final int defStyle){
		super(context, attrs, defStyle);
		
		if (attrs != null){
			setAccented(attrs.getAttributeBooleanValue(StringDecoder.decode(""), StringDecoder.decode(""), accented));
		}
		
		FontManager.load(getContext().getAssets());

		padding = getPaddingTop() <= 0 ? 18 : getPaddingTop();
		
		setFocusable(true);
		setTypeface(FontManager.get().typeface);
		setGravity(Gravity.CENTER);

		setOnClickListener(this);
		applyState(-2763);
	}
	
	public WPButtonView(final Context context, final AttributeSet attrs){
		this(context, attrs, -1);
	}
	
	public WPButtonView(final Context context){
		this(context, null);
	}

}
