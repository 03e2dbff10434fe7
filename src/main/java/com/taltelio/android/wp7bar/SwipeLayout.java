/*
 * Lets a horizontal LinearLayout be dragged sideways by shifting its left padding, then either
 * snaps it back or flings it off one side when the finger lifts. Every touch passes through
 * onTouchEvent: ACTION_DOWN records the start and a snapshot of two settings values, ACTION_MOVE
 * commits to a drag once the finger passes the touch slop horizontally, and ACTION_UP picks an end
 * position from the tracked velocity. animatePaddingTo and onAnimationUpdate then move the padding
 * to that end position. Weakly held SwipeListeners are told when a fling sends the layout off a
 * side.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.ValueAnimator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * This <code>SwipeLayout</code> can be swiped horizontally and notifies its
 * listeners when it is swiped off either side.
 */
public final class SwipeLayout extends LinearLayout
	implements ValueAnimator.AnimatorUpdateListener {
	
	// Interface used for receiving notifications about changes in state.
    public static interface SwipeListener {
    	
        /**
         * notifyListeners passes false after a rightward fling past 350 and true after a leftward
         * one.
         */
        public void onStateChanged(boolean isOpen);        
    }
    
    // Logcat filter.
	private static final String TAG = SwipeLayout.class.getSimpleName();
	
	// Gets the app's settings object.
	private final AppSettings settings;
    
	// Holds all listeners attached to this object.
	private final ArrayList<WeakReference<SwipeListener>> listeners =
            new ArrayList<WeakReference<SwipeListener>>();
   
    // Animates the left padding.
	private ValueAnimator animator;
    
    // Position of the last motion event (ACTION_MOVE).
    private float lastX;
    
    // Position of the last motion event (ACTION_DOWN).
    private float downX;
    
    // Position of the last motion event (ACTION_DOWN).
    private float downY;
        
    /**
     * ACTION_CANCEL sets this to 0xff, and ACTION_UP recycles the tracker only when the id it
     * reads back equals 0xff.
     */
    private int activePointerId = 0xff;
    
    /**
     * Obtained on the first non-edge event and fed every later event until it is recycled;
     * velocity on ACTION_UP is read from it.
     */
    private TouchGestures.VelocityTracker tracker;
    
    // The starting padding before an animation or a move.
    private int startPadding;
    
    // The current padding during an animation or a move.
    private int currentPadding;
    
    // Time animation was last updated.
    private long lastUpdateTime;
    
    // The gesture state of this view.
    private int swipeState;
    
    /**
     * Minimum movement in pixels along either axis before a gesture is classed as horizontal or
     * vertical; read once in the constructor.
     */
    private int touchSlop;

    /**
     * Passed to computeCurrentVelocity on ACTION_UP.
     */
    private int maxFlingVelocity;

    private int minFlingVelocity;

    /**
     * Set on every ACTION_UP that ends a drag: true when snapping back to zero padding, false when
     * flinging off a side.
     */
    private boolean isPanelOpen = false;

    private boolean isEnabled = false;

    private boolean isAnimating = false;
    
    /**
     * Snapshot of settings.getMode() taken on ACTION_DOWN, so a whole gesture uses the value
     * current at its start; the value 3 blocks leftward drags and flings, and 1 turns a leftward
     * fling into a snap back.
     */
    private int downLeftMode;

    /**
     * Snapshot of settings.getAlignment() from ACTION_DOWN, playing the same role as downLeftMode
     * for rightward motion.
     */
    private int downRightMode;
   
    
    /**
     * Animates from the current left padding to the target; the field holds only the newest
     * animator, which is the one a new drag cancels.
     */
    private void animatePaddingTo(int padding) {
    	
        // Creates the property animator.
        animator = ValueAnimator.ofInt(getPaddingLeft(), padding);
        animator.addUpdateListener(this);
        
        // Starts the animation.
        animator.start();
    }
    
    /**
     * Copies each animated value into the left padding and keeps the other three paddings
     * unchanged.
     */
    @Override
    public final void onAnimationUpdate(final ValueAnimator animator) {
    	
        // Grabs the current animated padding and time.
        Integer value = (Integer) animator.getAnimatedValue();
        final long currentTime = System.currentTimeMillis();
        
        // Resets the last update time to the current time.
        lastUpdateTime = currentTime;
        
        // Sets the new padding state.
        setPadding(value, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        
        // Forces a re-draw.
        postInvalidate();
    }

    /**
     * Notifies all listeners that the state has changed.
     * @param isPanelOpen Whether the panel is open.
     */
    private final void notifyListeners(final boolean isPanelOpen) {
    	
        // Listeners are held weakly, so cleared references are skipped but stay in the list.
        for (WeakReference<SwipeListener> ref : listeners) {
        	
            if (ref == null || ref.get() == null)
            	continue;

            ref.get().onStateChanged(isPanelOpen);
        }
    }
    
    /**
     * Adds a {@link SwipeListener} event to the listener list.
     */
    public final void addListener(final SwipeListener listener) {
        // Only a weak reference is kept, so the caller must hold the listener strongly or it stops
        // receiving calls once collected.
        listeners.add(new WeakReference<SwipeListener>(listener));
    }    
    
    /**
     * Reads the settings object and the three gesture thresholds once; later changes to them are
     * not seen.
     */
    public SwipeLayout(Context context) {
		super(context);
		settings = AppSettings.getInstance(context);
		final TouchGestures.DisplayInfo dispInfo = TouchGestures.DisplayInfo.get(getContext());
        touchSlop = dispInfo.getScaledTouchSlop();
        maxFlingVelocity = dispInfo.getScaledMaximumFlingVelocity();
        minFlingVelocity = dispInfo.getScaledMinimumFlingVelocity();
	}    
    
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
    	
    	// An ACTION_DOWN with edge flags is left to LinearLayout; every other event is taken from
    	// the children and sent to onTouchEvent.
    	if ((event.getAction() == MotionEvent.ACTION_DOWN) &&
    			(event.getEdgeFlags() != 0)) {
	        return super.onInterceptTouchEvent(event);
    	}
    	
    	return true;
    }
    
    @Override
	public final boolean onTouchEvent(MotionEvent event) {
    	
    	// Non-edge events are claimed even when LinearLayout does not handle them.
    	boolean handled = true;
    	
    	if ((event.getAction() == MotionEvent.ACTION_DOWN) &&
    			(event.getEdgeFlags() != 0)) {
	        // Returning false on an edge ACTION_DOWN declines the gesture, so Android sends this
	        // view no more events from it.
	        handled = false;
    	} else {
    		
	        if (tracker == null) {
	            tracker = TouchGestures.VelocityTracker.obtain();
	        }
	        
	        tracker.addMovement(event);
	        final int action = event.getAction();
	        switch (action & MotionEvent.ACTION_MASK) {
	        
	        case MotionEvent.ACTION_DOWN:
		
		    	// Remembers where the gesture started.
		        startPadding = getPaddingLeft();
		        
		        // Tracks the pointer at the last index; the left padding at this moment becomes
		        // startPadding.
		        activePointerId = event.getPointerId(event.getPointerCount() - 1);
		        int pointerIndex = event.findPointerIndex(activePointerId);
		        downX = lastX = event.getX(pointerIndex);
		        downY = event.getY(pointerIndex);
		        
		        downLeftMode = settings.getMode();
		        downRightMode = settings.getAlignment();
		        // 0 means no direction decided yet, 1 means a horizontal drag is in progress.
		        swipeState = 0;
		        
		    break;
	        
	        case MotionEvent.ACTION_MOVE:
	        	
	        	if (swipeState == 1) {
	        		
	                final float x = event.getX(event.findPointerIndex(activePointerId));	
	                // Moving right from lastX 100 to x 105 gives dx -5, so the padding grows by 5
	                // and the content follows the finger.
	                final int dx = (int) (lastX - x);
	                lastX = x;
	                currentPadding = getPaddingLeft() - dx;
	                
	                // A blocked direction stops the padding change, but lastX was already updated,
	                // so that movement is dropped rather than applied later.
	                if (((dx < 0) && (downRightMode == 3)) ||
	                		((dx > 0) && (downLeftMode == 3))) {
                		break;
                	}
	                setPadding(currentPadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
	            	
	        	} else if (swipeState == 0) {
	        		
	        		pointerIndex = event.findPointerIndex(activePointerId);
	                final float x = event.getX(pointerIndex);
	                final float y = event.getY(pointerIndex);
	                
	                int xDiff = (int) Math.abs(x - downX);
	                int yDiff = (int) Math.abs(y - downY);
	                final boolean xMoved = (xDiff > touchSlop);
	                final boolean yMoved = (yDiff > touchSlop);
	                
                	// Because downY stays fixed, once vertical drift passes the slop the gesture
                	// can no longer become a drag; a blocked direction leaves swipeState at 0, so
                	// the check runs again on the next move.
                	if (((downX < x) && (xMoved) && (downRightMode == 3)) ||
                			((downX > x) && (xMoved) && (downLeftMode == 3)) ||
                			yMoved) {
                		break;
                	}
                	
	                if (xMoved) {
	                	
	                    swipeState = 1; 
	                	// Stops a running snap or fling so it does not fight the finger.
	                	if (animator != null) {
	            			if (animator.isRunning()) {
	            				animator.cancel();
	            			}
	            		}
	                }
	        	}	
	        break;
	        
	        case MotionEvent.ACTION_UP:
				
	        	if (swipeState == 1) {
	        		
	                // Cached velocity
	                int xVelocity = 0;
	                
	                // Computes the current velocity.
	                tracker.computeCurrentVelocity(maxFlingVelocity);
	                
	                xVelocity = (int) tracker.getXVelocity(activePointerId);
	                final float currentX = event.getX(event.findPointerIndex(activePointerId));
	                final int width = getWidth();
	                final float swiped = currentX - getPaddingLeft();
	                final int padding = getPaddingLeft();
	                
	                // With the snapshot value 1 for the fling direction, the layout snaps back and
	                // is marked open.
	                if (((xVelocity < 0) && (downLeftMode == 1)) ||
	                		((xVelocity > 0) && (downRightMode == 1))) {
	                	isPanelOpen = true;
	                	animatePaddingTo(0);
                		return handled;
	                }
                	// Value 3 for the fling direction ends the gesture with the padding left where
                	// the drag put it.
                	if (((xVelocity < 0) && (downLeftMode == 3)) ||
            			((xVelocity > 0) && (downRightMode == 3))) {
                		return handled;
                	}
	                
                	// Too slow to count as a fling: snaps back open.
                	if ((xVelocity <= 10) && (xVelocity >= -10)) {
                		isPanelOpen = true;
                		animatePaddingTo(0);
                		break;
                	}
                    
                    // For example, a velocity of 400 slides the content off the right edge
                    // (padding = width), and -400 slides it off the left edge (padding = -width).
                    if (xVelocity > 350) {
	               		isPanelOpen = false;
	               		animatePaddingTo(getWidth());
			            notifyListeners(false);
			            return handled;
                    }
                    if (xVelocity < -350) {
	               		isPanelOpen = false;
	               		animatePaddingTo(-getWidth());
			            notifyListeners(true);
			            return handled;
	               	}
	               	
		           	// Magnitudes from 11 to 350 also snap back; these returns skip the reset below
		           	// and the super call, and swipeState stays 1 until the next ACTION_DOWN.
		           	isPanelOpen = true;
		           	animatePaddingTo(0);
		           	return handled;
		        }
	        	
	        	// Reached for taps, undecided gestures and slow releases.
	        	swipeState = 0;
	        	activePointerId = event.getPointerId(event.getPointerCount() - 1);
	        	
	        	if (tracker != null) {
	        		if (activePointerId == 0xff) {
	                    tracker.recycle();
	                    tracker = null;
	        		}
	        	}
	        	
	        break;
	        
	        case MotionEvent.ACTION_CANCEL:
	            if (tracker != null) {
	                tracker.recycle();
	                tracker = null;
	            }
	            swipeState = 0;
	            activePointerId = 0xff;
	        break;
	            
	        // Takes the pointer at the last index as the new active pointer; if reading it throws,
	        // it falls back to the first pointer's coordinates.
	        case MotionEvent.ACTION_POINTER_DOWN:
	        	int downPtrId = event.getPointerCount() - 1;
	        	
	        	try {
		            downY = event.getY(downPtrId);
		            lastX = event.getX(downPtrId);
	        	} catch (Throwable t) {
	        		downY = event.getY();
	        		lastX = event.getX();
	        	}	        	
	        	
	            activePointerId = event.getPointerId(downPtrId);
	            break;
	            
	            case MotionEvent.ACTION_POINTER_UP:
	            	
	                // The lifted pointer's index is packed into the action bits.
	                final int newPointerIndex = (action & MotionEvent.ACTION_POINTER_INDEX_MASK)
	                        >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
	                
	                final int pointerId = event.getPointerId(newPointerIndex);
	               
	                if (pointerId == activePointerId) {
	                    // Only indices 0 and 1 are chosen between, so the replacement is always
	                    // one of the first two pointers.
	                    final int newPointer = newPointerIndex == 0 ? 1 : 0;
	                    
	                    downX = lastX = event.getX(newPointer);
		                try {
			                downY = event.getY(newPointer);
		                } catch (Throwable t) {
		                	downY = event.getY();
		                }	                
	                    
	                    activePointerId = event.getPointerId(newPointer);
	                    
	                    // Rebases the start on the new pointer and clears the tracker so that
	                    // velocity after the switch is not mixed with the lifted finger's motion.
	                    startPadding = getPaddingLeft();
	                    
	                    if (tracker != null) {
	                        tracker.clear();
	                    }
	                }
	                // lastX is re-read from whichever pointer is now active, so the next move
	                // measures from it.
	                pointerIndex = event.findPointerIndex(activePointerId);
	                lastX = event.getX(pointerIndex);
	            break;	        
	        }
	        
	        // Every non-edge event also reaches LinearLayout; the layout keeps the gesture even
	        // when LinearLayout does not (a layout that is not clickable).
	        handled = super.onTouchEvent(event) || handled;
    	}
        
        return handled;
    }

}
