/*
 * Shows the battery level as a horizontal progress bar and, while charging, animates the fill from
 * the current level up to full and back again. On window attach the view registers with the shared
 * BatteryMonitor, which delivers BatteryState through onUpdate; screen on/off arrives through
 * onBooleanValue and bar colors through onIntValue. The animation loop runs by posting this
 * Runnable to the view's Handler, so start and stop only have effect while the view is attached.
 * The field progress doubles as the running flag: it is -1 whenever no loop is active. The enabled
 * flag, set by setAnimationEnabled, gates every restart of the loop.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;

import com.taltelio.android.wp7ui.statusbar.BatteryMonitor;
import com.taltelio.android.wp7ui.statusbar.BatteryState;
import com.taltelio.android.wp7ui.statusbar.BooleanCallback;
import com.taltelio.android.wp7ui.statusbar.IntCallback;
import com.taltelio.android.wp7ui.statusbar.IntValueProvider;
import com.taltelio.android.wp7ui.statusbar.Observers;

/** Progress bar that shows the battery level and animates while charging. **/

public final class CmBatteryBar extends ProgressBar implements Animatable, IntCallback, 
                                                               IntValueProvider, BooleanCallback, 
                                                               Observers.Listener, Runnable {
    /* Constants. */
    @SuppressWarnings("unused")
    private static final String TAG = CmBatteryBar.class.getSimpleName();
    /**
     * nextDelay scales this into a per-step delay of roughly 80 to 160 milliseconds for levels 1
     * to 100.
     */
    private static final int ANIM_TIME = 8000; // Base value for the animation step delay.
    
    /* Core variables. */
    private final AppSettings prefs; private boolean attached = false;
    private ShapeDrawable backgroundShape, foregroundShape;
    /**
     * Non-null only between onAttachedToWindow and onDetachedFromWindow, so code that uses it must
     * check for null.
     */
    private BatteryMonitor batteryMonitor;
    
    /* Dependent variables. */
    private int batteryLevel = 0, progress = -1, color = AppSettings.accentColor, defaultLevel;
    /**
     * Once switched on, rotated and translated are never switched off in this class; when both are
     * on, onDraw applies only the translation.
     */
    private boolean charging = false, rotated = false, translated = false;
    private boolean screenOn = true, hidden = false;
    
    /* User-customized variables. */
    private boolean animationEnabled = true, unused = false, enabled = false;
    
    /* Helper variables. */
    private boolean fullyCharged = false;
    private boolean ready = true;
    
    /* Constructors. */
    public CmBatteryBar(final Context c) { this(c, null); }
    public CmBatteryBar(final Context c, final AttributeSet as) { this(c, as, 0x0); }
    
    /**
     * XML attributes are applied first, but onIntValue runs again at the end with the stored icon
     * color, so that color replaces any color given in XML.
     */
    public CmBatteryBar(final Context c, final AttributeSet as, final int style) {
        super(c, as, style);
        
        // Read XML attributes.
        if (as != null) {
            // Whether the user wishes to enable animation (default true).
            final boolean animate = animationEnabled = as.getAttributeBooleanValue(StringCipher.decode(""),
                                                           StringCipher.decode(""), 
                                                           animationEnabled);
            if (batteryMonitor != null)
                batteryMonitor.setEnabled(animate);
            
            // Update default color.
            onIntValue(as.getAttributeIntValue(StringCipher.decode(""), StringCipher.decode(""), this.color));
            
            // Default level for animation.
            defaultLevel = as.getAttributeIntValue(StringCipher.decode(""), StringCipher.decode(""), defaultLevel);
        }
        
        // Instance variables.
        this.prefs = AppSettings.getInstance(c.getApplicationContext());
        // Screen state is read once here; later changes arrive through onBooleanValue.
        this.screenOn = ((PowerManager)getContext()
                                       .getSystemService(StringCipher.decode("")))
                                       .isScreenOn();
        onIntValue(prefs.getIconColor());
    }
    /* Ignore visibility changes while hidden. */
    @Override
    public final void setVisibility(final int visibility) {
        // While hidden is true, visibility requests are dropped and the view keeps its current
        // visibility.
        if (!hidden) {
            super.setVisibility(visibility);
        }
    }
    
    
    /* OVERRIDDEN METHODS */
    
    /* Attach to the battery monitor. */
    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // Attach battery monitor callback.
        if (!attached) {
            // The attached flag stops repeated attach calls from registering this view twice with
            // the shared monitor.
            attached = true;
            batteryMonitor = BatteryMonitor.getInstance(getContext());
            // The monitor is told whether animation is wanted before this view is added as its
            // listener.
            batteryMonitor.setEnabled(animationEnabled);
            batteryMonitor.attach(this);
        }
        
        ready = true;
    }
    
    /* Detach from the battery monitor. */
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // Dismantle the battery monitor.
        if (attached) {
            // The flag is cleared and the reference dropped, so a later attach fetches the monitor
            // and registers again.
            attached = false;
            if (batteryMonitor != null)
                batteryMonitor.removeListener(this);
            batteryMonitor = null;
        }   
    }
    
    
    /* INTERFACE METHODS */
    
    /* Battery update callback. */
    @Override
    public final void onUpdate(final Object state) {
        // The argument must be a BatteryState; any other object throws ClassCastException.
        batteryLevel = ((BatteryState)state).getLevel();
        charging = ((BatteryState)state).isCharging();
        
        // Resume animation.
        if (batteryLevel >= 99) {
            // Levels of 99 or more count as full: charging is cleared, so refresh and stop show
            // the static level instead of starting the loop.
            charging = false; fullyCharged = true;
            refresh(); stop(); progress = -1;
        }
        else if (charging) {
            // refresh already calls start when enabled. start removes pending callbacks before
            // posting, so calling it again does not create a second loop.
            progress = batteryLevel;
            refresh(); start();
        }
        else refresh();
    }
    
    /** Implementation of IntValueProvider - returns the default level. **/
    @Override public final int getIntValue() { return defaultLevel; }
    
    /* Screen on/off callback. */
    @Override
    public final void onBooleanValue(final boolean on) {
        // Only real transitions act: screen off stops the loop, and screen on restarts it under
        // the same conditions that refresh uses.
        if (screenOn != on) {
            screenOn = on;
            
            if (!screenOn) {
                stop(); progress = -1;
            }
            else if (charging && 
                     batteryLevel < 100 && enabled)
                start();
        }
    }
    
    
    /* PUBLIC METHODS */
    
    /* Flip rotation. */
    public final void enableRotation()  { if (!rotated)    { rotated = true;    onIntValue(color); } }
    public final void enableTranslation() {  if (!translated) { translated = true; onIntValue(color); } }

    
    /* Apply a new bar color. */
    @Override
    public final void onIntValue(final int color) {
        // Both shapes are created once and reused, so each later call only repaints them and
        // rebuilds the layers around them.
        this.color = color;
        
        // Instance shape drawables.
        if (backgroundShape == null)
            backgroundShape = new ShapeDrawable(new RectShape());
        if (foregroundShape == null)
            foregroundShape = new ShapeDrawable(new RectShape());
        
        // Shape colors.
        foregroundShape.getPaint().setColor(color);
        // The background layer stays transparent, so only the clipped foreground shows.
        backgroundShape.getPaint().setColor(Color.TRANSPARENT);
        
        /* Drawable objects. */
        final ClipDrawable  progress = new ClipDrawable(foregroundShape, 
                                                        Gravity.LEFT, 
                                                        ClipDrawable.HORIZONTAL);
        
        // The layer ids let ProgressBar find the clip layer; it sets that layer's level from the
        // progress value, which shows the filled fraction from the left.
        final LayerDrawable drawable = new LayerDrawable(new Drawable[] { backgroundShape, progress });
        drawable.setDrawableByLayerId(android.R.id.background, backgroundShape);
        drawable.setDrawableByLayerId(android.R.id.progress,   progress);
        drawable.setId(0x0, android.R.id.background);
        drawable.setId(0x1, android.R.id.progress);
        
        /* Progress bar colors. */
        // Preserve previous progress drawable bounds.
        boolean failed = true; 
        // If the current progress drawable already has a progress layer, that drawable is
        // installed again with its old bounds re-applied, and the new LayerDrawable goes unused.
        if (getProgressDrawable() instanceof LayerDrawable) {
            try {
                final LayerDrawable lDraw = (LayerDrawable)getProgressDrawable();
                final ClipDrawable cDraw  = (ClipDrawable)lDraw.findDrawableByLayerId(android.R.id.progress);
                if (cDraw != null && foregroundShape != null && foregroundShape.getPaint() != null) {
                    foregroundShape.getPaint().setColor(this.color);
                    final Rect rect = lDraw.getBounds();
                    super.setProgressDrawable(lDraw);
                    getProgressDrawable()
                     .setBounds(rect);
                    failed = false;
                }
            }
            catch (final Throwable e) { }
        }
        // Used when there is no layered drawable yet, no progress layer, or any exception while
        // inspecting it.
        if (failed) super.setProgressDrawable(drawable);
        
        refresh();
    }
    
    
    /* CALLBACK/IMPLEMENTATION METHODS. */
    
    /* Delayed time until next refresh. */
    private final int nextDelay() { 
        // Raises a zero level to 1 in the field itself, so later reads of batteryLevel also see 1.
        if (batteryLevel == 0) batteryLevel = 1;
        // Example at level 50: (50 * 8000) / 100 = 4000, plus 8000 gives 12000, divided by 100
        // gives a 120 ms step; a higher level gives a slower step.
        return ((batteryLevel * ANIM_TIME) / 100 + ANIM_TIME) / 100;
    }
    
    /* Animate. */
    public final void setAnimationEnabled(boolean b) { 
        if (enabled != b) {
            enabled = b;
            refresh(); // Redraw.
        }
    }
    
    /* Redraw. */
    private final void refresh() {
        // Redraws and re-lays out the bar, then starts or stops the loop; stop also pushes the
        // real level into the bar.
        postInvalidate();
        requestLayout();
        if (!enabled) stop();
        else if (charging && batteryLevel < 100 && enabled)
            start();
        else stop();
    }
    
    /* Draw */
    @Override
    protected final synchronized void onDraw(final Canvas canvas) {
        if (getVisibility() == View.VISIBLE) {
            if (rotated || translated) {
                canvas.save();
                // The shift centers the filled part: with width 200 and progress 50 of 100 it is
                // 100 - 0.25 * 200 = 50, so the 100-pixel fill spans 50 to 150; the 180-degree
                // rotation instead makes the bar fill from the right.
                if (translated)
                    canvas.translate((getWidth() / 2f) - ((getProgress() / 
                                     (getMax() * 2f)) * getWidth()), 0f);
                else if (rotated)
                    canvas.rotate(180f, getWidth() / 2f, getHeight() / 2f);
                super.onDraw(canvas);
                canvas.restore();
            }
            else super.onDraw(canvas);
        }
    }
    
    @Override
    public final void setProgress(final int p) {  super.setProgress(p); }
    
    @Override
    public final void run() {
        // Returning without reposting ends the loop; only a later start posts it again.
        if (getVisibility() != View.VISIBLE || 
            !screenOn || !charging) return;
        
        // Show the current level without animating.
        if (!enabled) {
            // With animation off the loop cancels itself and shows the real level once.
            if (getHandler() != null)
                getHandler().removeCallbacks(this);
            progress = batteryLevel;
            super.setProgress(Math.min(100, Math.max(0, 
                                                     progress)));
        }
        // Animate partial battery with delay.
        else {
            // Increment level.
            progress += 1;
            
            // Reset to the battery level if we exceeded bounds.
            if (progress > 100)
                progress = batteryLevel;
            
            // Example with battery at 97: steps show 98, 99 and 100, then 101 wraps back to 97 and
            // the sweep repeats.
            super.setProgress(Math.min(100, 
                                       Math.max(0, progress)));
            
            if (getHandler() != null)
                getHandler().postDelayed(this,
                                        nextDelay());
        }
    }
    
    /* Implementation of Animatable. */
    @Override
    public final void start() {
        // getHandler is null before the view is attached, so calls made earlier do nothing and a
        // later onUpdate or refresh must start the loop.
        if (!enabled || getHandler() == null)
            return;
        
        // Removing pending callbacks first ensures at most one loop is queued.
        getHandler().removeCallbacks(this);
        progress = batteryLevel;
        getHandler().postDelayed(this, nextDelay());
    }
    @Override
    public final void stop()  {
        if (getHandler() != null)
            getHandler().removeCallbacks(this);
        // The bar is set back to the real level before progress is marked -1 for isRunning.
        progress = batteryLevel;
        super.setProgress(Math.min(100, Math.max(0, progress)));
        progress = -1;
    }
    /**
     * True only while a loop is active, since start sets progress to the level and stop sets it to
     * -1.
     */
    @Override public final boolean isRunning() { return (progress != -1); }
    
    /* Instance-state management. */
    @Override
    public final Parcelable onSaveInstanceState() {
        // The superclass state is nested inside the Bundle so onRestoreInstanceState can hand it
        // back unchanged.
        final Bundle state = new Bundle();
        state.putParcelable(StringCipher.decode(""), 
                            super.onSaveInstanceState());
        state.putBoolean(StringCipher.decode(""), charging);
        state.putBoolean(StringCipher.decode(""), enabled);
        state.putBoolean(StringCipher.decode(""), screenOn);
        state.putInt(StringCipher.decode(""), color);
        state.putInt(StringCipher.decode(""), batteryLevel);
        return state;
    }
    @Override
    public final void onRestoreInstanceState(final Parcelable savedState) {
        // Assumes the Parcelable is the Bundle built by onSaveInstanceState; any other type throws
        // ClassCastException.
        final Bundle state = (Bundle)savedState;
        super.onRestoreInstanceState(state.getParcelable(StringCipher.decode("")));
        charging = state.getBoolean(StringCipher.decode(""));
        enabled = state.getBoolean(StringCipher.decode(""));
        screenOn = state.getBoolean(StringCipher.decode(""));
        batteryLevel = state.getInt(StringCipher.decode(""));
        // Color is restored through onIntValue, which rebuilds the drawables and refreshes before
        // the final refresh applies the restored charging and enabled flags.
        onIntValue(state.getInt(StringCipher.decode("")));
        refresh();
    }
}
