package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import com.taltelio.android.wp7ui.statusbar.IntCallback;
import gesture.DisplayConfig;
import drawable.DrawableFactory;
import drawable.ProgressDrawable;
import drawable.ThumbDrawable;
import theme.Theme;

public class WPToggleSwitch extends SeekBar implements Checkable, IntCallback
{
    public static final String TAG = WPToggleSwitch.class.getSimpleName();
    
    /*
     *  The initial state of this toggle.
     */
    private boolean checked = false;
    
    /*
     *  Whether this toggle is enabled.
     */
    private boolean enabledState = true;
    
    /*
     *  The initial track color of this toggle.
     */
    private int trackColor = Theme.isDarkTheme() ? Color.BLACK : Color.WHITE;
    
    /*
     *  The initial accent color of this toggle.
     */
    private int accentColor = Theme.getAccentColor();

    /*
     *  Pointer identifier for the last down event.
     */
    private int activePointerId = 255;

    /*
     *  X position of the down event.
     */
    private float downX;

    /*
     *  The minimum distance that must be traversed for a touch interaction to
     *  begin dragging the thumb.
     */
    private int touchSlop;
    
    /*
     *  Drawable to use as the background progress of the toggle.
     */
    private ProgressDrawable progressDrawable;
    
    /*
     *  Drawable to use as the thumb of this toggle.
     */
    private ThumbDrawable thumbDrawable;
    
    /*
     *  Listener to handle toggle events.
     */
    private final ToggleListener listener = new ToggleListener();
    
    /**
     *  Constructs a new toggle view with the given context's theme.
     *
     *  @param context  The context this view will operate in, providing the
     *                  active theme.
     */
    public WPToggleSwitch(final Context context)
    {
        super(context);
        init();
    }

    /**
     *  Constructs a new toggle view with the given context's theme.
     *
     *  @param context  The context this view will operate in, providing the
     *                  active theme.
     *
     *  @param attrs    The attributes of the XML tag that is inflating the
     *                  view.
     */
    public WPToggleSwitch(final Context context,
                          final AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(attrs);
        init();
    }

    /**
     *  Constructs a new toggle view with the given context's theme.
     *
     *  @param context  The context this view will operate in, providing the
     *                  active theme.
     *
     *  @param attrs    The attributes of the XML tag that is inflating the
     *                  view.
     *
     *  @param defStyle An attribute in the current theme that contains a
     *                  reference to a style resource that supplies default
     *                  values for the view. Can be 0 to not look for defaults.
     */
    public WPToggleSwitch(final Context context,
                          final AttributeSet attrs,
                          final int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(attrs);
        init();
    }
    
    /**
     *  Reads all attributes and properties for this view.
     *
     *  @param attrs    The attribute set to read.
     */
    private void readAttributes(final AttributeSet attrs)
    {
        checked = attrs.getAttributeBooleanValue(StringDecoder.decode(""), StringDecoder.decode(""), false);
        
        enabledState = attrs.getAttributeBooleanValue(StringDecoder.decode(""),
                                                      StringDecoder.decode(""), true);
        trackColor = attrs.getAttributeIntValue(StringDecoder.decode(""),
                                                StringDecoder.decode(""), trackColor);
        accentColor = attrs.getAttributeIntValue(StringDecoder.decode(""),
                                                 StringDecoder.decode(""), Theme.getAccentColor());
    }
    
    /**
     *  Saves the state of this view in a bundle parcelable.
     *
     *  @return A {@link Bundle parcelable} representing this view's state.
     */
    @Override
    public Parcelable onSaveInstanceState()
    {
        Bundle bundle = new Bundle();
        
        bundle.putParcelable(StringDecoder.decode(""),
                             super.onSaveInstanceState());
        bundle.putBoolean(StringDecoder.decode(""), checked);
        bundle.putBoolean(StringDecoder.decode(""), enabledState);
        bundle.putInt(StringDecoder.decode(""), trackColor);
        bundle.putInt(StringDecoder.decode(""), accentColor);
        
        return bundle;
    }
    
    /**
     *  Restores the state of this view.
     *
     *  @param state    A {@link Bundle parcelable} representing this view's
     *                  previous state.
     */
    @Override
    public void onRestoreInstanceState(final Parcelable state)
    {
        final Bundle bundle = (Bundle)state;
        
        super.onRestoreInstanceState(bundle.getParcelable(StringDecoder.decode("")));
        enabledState = bundle.getBoolean(StringDecoder.decode(""));
        setChecked(bundle.getBoolean(StringDecoder.decode("")));
        setEnabled(enabledState);
        accentColor = bundle.getInt(StringDecoder.decode(""));
        trackColor = bundle.getInt(StringDecoder.decode(""));
    }
    
    /**
     *  Shared initialization code.
     */
    private void init()
    {
        setPadding(8, 0, 8, 0);
        setMax(100);
        setSaveEnabled(true);
        setOnSeekBarChangeListener(listener);
        touchSlop = DisplayConfig.get(getContext()).getTouchSlop();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        updateDrawables();
        setChecked(checked);
    }
    
    private void updateDrawables()
    {
        final ViewGroup.LayoutParams layoutParams = getLayoutParams();
        if(layoutParams != null)
        {
            layoutParams.height = 46;
            layoutParams.width = 115;
            setLayoutParams(layoutParams);
        }
        
        final int background = enabledState
                                 ? Theme.isDarkTheme()
                                       ? Color.BLACK
                                       : Color.WHITE
                                 : Theme.disabledColor;
        
        super.setBackgroundColor(background);
        
        final int track = (trackColor == Color.WHITE || trackColor == Color.BLACK)
                            ? background
                            : trackColor;
        
        progressDrawable = DrawableFactory.createProgressDrawable(enabledState, track,
                                                                  accentColor);
        thumbDrawable = new ThumbDrawable(enabledState, track);
        thumbDrawable.setEnabled(enabledState);
        
        setProgressDrawable(progressDrawable);
        setThumb(thumbDrawable.drawable);
        setThumbOffset(12);
    }
    
    @Override
    public void onWindowFocusChanged(final boolean hasWindowFocus)
    {
        super.onWindowFocusChanged(hasWindowFocus);
        updateDrawables();
    }

    @Override
    protected void onWindowVisibilityChanged(final int visibility)
    {
        super.onWindowVisibilityChanged(visibility);
        updateDrawables();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        switch(event.getAction() & MotionEvent.ACTION_MASK)
        {

        case MotionEvent.ACTION_DOWN:
            activePointerId = event.getPointerId(event.getPointerCount() - 1);
            downX = event.getX(event.findPointerIndex(activePointerId));
            break;

        case MotionEvent.ACTION_UP:
            final int activePointerIndex = event.findPointerIndex(activePointerId);
            final float x = event.getX(activePointerIndex);

            /*
             *  The user did not move above the touch threshold, so consider
             *  this event a click instead of a drag.
             */
            if((int)Math.abs(downX - x) <= touchSlop)
            {
                toggle();
                listener.notifyChanged(this);
                
                // End the seek bar's own tracking without moving the thumb
                final MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.onTouchEvent(cancel);
                cancel.recycle();
                return true;
            }
        }

        return super.onTouchEvent(event);
    }
    
    @Override
    public void setChecked(final boolean checked)
    {
        this.checked = checked;
        
        if(checked)
        {
            setProgress(100);
            setSecondaryProgress(100);
        }
        else
        {
            setProgress(0);
            setSecondaryProgress(0);
        }        
    }
    
    @Override
    public boolean isChecked()
    {
        return checked;
    }
    
    /**
     *  Changes the checked state of this button.
     */
    @Override
    public void toggle()
    {
        setChecked(!checked);
    }
    
    /**
     * Register a callback to be invoked when the checked state of this button
     * changes.
     *
     * @param listener the callback to call on checked state change
     */
    public final void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener)
    {
        this.listener.setCheckedListener(listener);
    }
    
    /**
     * Register a callback to be invoked when the user toggles this switch.
     */
    public final void setToggleCallback(final ToggleCallback callback)
    {
        this.listener.callback = callback;
    }
    
    @Override
    public void setEnabled(final boolean enabled)
    {
        super.setEnabled(enabled);
        
        if(enabledState != enabled)
        {
            enabledState = enabled;
            
            if(thumbDrawable != null)
            {
                thumbDrawable.setEnabled(enabledState);
            }
        }
    }
    
    @Override
    public final void onIntValue(final int value)
    {
        this.accentColor = value;
    }
    
    @Override
    public boolean isEnabled()
    {
        return enabledState;
    }
    
    @Override
    public void setBackgroundColor(final int color)
    {
        this.trackColor = color;
        updateDrawables();
    }
    

    /**
     *  Holds the toggle button ({@link WPToggleSwitch}) callbacks,
     *  such as an
     *  {@link CompoundButton.OnCheckedChangeListener}.
     *
     *  <p>
     *      Maps events from {@link OnSeekBarChangeListener} into toggle events.
     *  </p>
     *
     *  @see    CompoundButton.OnCheckedChangeListener
     *  @see    OnSeekBarChangeListener
     *  @see    WPToggleSwitch
     */
    private static final class ToggleListener implements OnSeekBarChangeListener
    {
        /*
         *  Listener to fire whenever the toggle is changed.
         */
        private CompoundButton.OnCheckedChangeListener checkedListener;
        
        /*
         *  Listener to fire whenever the toggle is changed.
         */
        private ToggleCallback callback;
        
        /**
         *  Creates a listener without any callbacks.
         */
        private ToggleListener() {}
        
        /**
         * Register a callback to be invoked when the checked state of this
         * button changes.
         *
         * @param listener  the callback to call on checked state change
         */
        public final void setCheckedListener(final CompoundButton.OnCheckedChangeListener listener)
        {
            this.checkedListener = listener;
        }

        @Override
        public final void onProgressChanged(final SeekBar seekBar,
                                            final int progress,
                                            final boolean fromUser) {}

        @Override
        public final void onStartTrackingTouch(final SeekBar seekBar) {}

        /**
         *  Notifies listeners that handle toggle events of an event change.
         *
         *  @param wpToggleSwitch   The toggle that is changing state.
         */
        public final void notifyChanged(final WPToggleSwitch wpToggleSwitch)
        {
            if(callback != null)
            {
                callback.onToggled(wpToggleSwitch, wpToggleSwitch.isChecked());
            }
            
            if(checkedListener != null)
            {
                checkedListener.onCheckedChanged(null,
                                                 wpToggleSwitch.isChecked());
            }
        }

        @Override
        public final void onStopTrackingTouch(final SeekBar seekBar)
        {
            final WPToggleSwitch wpToggleSwitch = (WPToggleSwitch)seekBar;
            final boolean isChecked = wpToggleSwitch.isChecked();
            
            wpToggleSwitch.setChecked(wpToggleSwitch.getProgress() >= 50);

            if(isChecked != wpToggleSwitch.isChecked())
            {
                notifyChanged(wpToggleSwitch);
            }
        }
    }

    /**
     *  Interface for responding to changes in state of the {@link
     *  WPToggleSwitch}.
     *
     *  @see    WPToggleSwitch
     *  @see    WPToggleSwitch.ToggleListener
     */
    public static interface ToggleCallback {
        void onToggled(WPToggleSwitch toggleSwitch, boolean checked);
    }
}
