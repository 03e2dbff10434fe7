/*
 * Catches a fast vertical swipe across the view and reports it to an OnSwipeListener. Each touch
 * event is fed to a velocity meter; on touch down the position of the tracked pointer is recorded.
 * On release the vertical velocity for that pointer is computed, and the listener fires only when
 * that velocity is above 350 and the vertical travel is longer than the view's own height. Every
 * event is consumed, so the view receives the whole gesture.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public final class FullscreenExpandView extends View {
    private static final String TAG = FullscreenExpandView.class.getSimpleName();
    /* Instance variables. */
    private int pointerId = 255, minSlop, maxVelocity, screenHeight;
    private TouchSupport.VelocityMeter velocityTracker; private OnSwipeListener swipeListener;
    private float downX, downY;
    public FullscreenExpandView(final Context c) { this(c, null); }
    public FullscreenExpandView(final Context c, final AttributeSet as) {
        super(c, as);
        
        /* Instance variables. */
        final TouchSupport.DisplayInfo d = TouchSupport.DisplayInfo.getInstance(getContext());
        minSlop          = d.getMinSlop();
        screenHeight     = d.getScreenHeight();
        maxVelocity      = d.getMaxVelocity();
    }
    
    /* Swipe listener mutator. */
    public final void setSwipeListener(final OnSwipeListener l) {
        this.swipeListener = l;
    }
    
    /* Touch event for detecting fling. */
    @Override public final boolean onTouchEvent(final MotionEvent event) {
        synchronized (event) {
            // The velocity meter is obtained on the first touch and then reused for every later
            // event.
            if (velocityTracker == null)
                velocityTracker = TouchSupport.VelocityMeter.obtain();
            velocityTracker.addMovement(event);
            
            /* Detect fling. */
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    // Record position.
                    pointerId = event.getPointerId(Math.max(0, event.getPointerCount() - 1));
                    try {
                        final int index = event.findPointerIndex(pointerId);
                        downX = event.getX(index);
                        downY = event.getY(index);
                    }
                    catch (final Throwable e) { 
                        // If the pointer lookup throws, tracking falls back to pointer id 0 and
                        // the primary coordinates.
                        pointerId = 0x0; 
                        downX = event.getX();
                        downY = event.getY();
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Analyze velocity and check for a swipe longer than the view.
                    velocityTracker.computeVelocity(maxVelocity);
                    final int yV = (int)velocityTracker.getYVelocity(pointerId);
                    // findPointerIndex returns -1 when the tracked pointer is no longer present;
                    // getY then throws and the primary pointer's y is used.
                    final int index = event.findPointerIndex(pointerId);
                    float y;
                    try { y = event.getY(index); }
                    catch (final Throwable ex) { y = event.getY(); }
                    // The absolute difference counts travel in either direction; only the velocity
                    // test that follows requires its sign to be positive.
                    final boolean isFlingFromBottom = ((Math.abs(downY - y) > getHeight()));
                    if (yV > 350 && isFlingFromBottom && this.swipeListener != null) {
                        this.swipeListener.onSwipe();
                    }
                    break;
                }
            }
        }
        // Returning true, including for the down event, keeps later events in the gesture, such as
        // the final up, coming to this view.
        return true;
    }
    
    public interface OnSwipeListener {
        void onSwipe();
    }
}
