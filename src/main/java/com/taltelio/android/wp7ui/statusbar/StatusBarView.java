/*
 * Keeps its direct children moved up by its own measured height and, on a slow tap, slides them
 * down one after another with a bounce, sliding them back up after a delay. The per-position flags
 * in childHidden decide which children take part: animateChildren posts one message per child to a
 * SlideHandler, and a final message hands off to a HideHandler, which records whether the bar is
 * now expanded and clears the busy flags. A fast vertical swipe longer than the view's height
 * instead calls a no-argument method that the constructor found by reflection on a system service.
 * Static helpers read a Context field to get that service's name and give a pixel height from a
 * system dimension resource or a per-density table. Background colour changes go to weakly held
 * listeners, and six flags are kept across instance-state save and restore.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltelio.android.wp7ui.widget.WPDigitalClock;

import gesture.DisplayConfig;
import gesture.SwipeTracker;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class StatusBarView extends RelativeLayout implements BooleanCallback {

	public static final String className = StatusBarView.class.getSimpleName();

    public static interface StatusListener {
    }

    /**
     * Registered through addListener and called from setBackgroundColor with the new colour, only
     * when the colour actually changes.
     */
    public static interface BackgroundColorListener {
        void onBackgroundColorChanged(int backgroundColor);
    }

    //
    // Static
    //

    private static final int HIDE_DELAY_SECONDS = 8;

    /**
     * Resolved once in the static block below and made accessible; it stays null when the lookup
     * fails, and getServiceName checks for that.
     */
    private static Field contextField = null;

    static {
        // Any Throwable, such as a missing field or a refused setAccessible, is swallowed so that
        // loading the class never fails here; contextField then keeps its null value.
        try {
            contextField = Context.class.getDeclaredField(AlarmState.decrypt(""));
            if (contextField != null)
                contextField.setAccessible(true);
        } catch (Throwable e) {
        }
    }

    /**
     * Reads contextField from the given context and returns that value's toString(). It falls back
     * to a decoded default when the field is unresolved, its value is null, or reading it throws.
     * Both the constructor and tryInvokeService pass the result to getSystemService.
     */
    public static final String getServiceName(Context context) {
        String serviceName = AlarmState.decrypt("");
        if (contextField != null) {
            try {
                Object service = contextField.get(context);
                if (service != null)
                    serviceName = service.toString();
            } catch (Throwable e) {
                serviceName = AlarmState.decrypt("");
            }
        }
        return serviceName;
    }

    /**
     * Shared by all instances: the first constructor that gets a non-null service fills them, and
     * later constructors retry only the lookups that are still null.
     */
    private static Class<?> serviceClass = null;
    private static Method toggleMethod = null;
    private static Method statusMethod = null;
    private static Method setLevelMethod = null;

    /**
     * Looked up among the platform's own resources; 0 means no such resource, and the static block
     * then leaves the height unset.
     */
    private static final int statusBarDimenId = Resources.getSystem().getIdentifier(AlarmState.decrypt(""),
                                                                                    AlarmState.decrypt(""), AlarmState.decrypt(""));
    /**
     * A value of -1 means unknown; computeStatusBarHeight trusts only values above zero.
     */
    private static int statusBarHeight = -1;

    static {
        if (statusBarDimenId != 0) {
            try {
                // getDimensionPixelSize converts the dimension to whole pixels for the current
                // density.
                statusBarHeight = Resources.getSystem().getDimensionPixelSize(statusBarDimenId);
            } catch (Resources.NotFoundException e) {
                statusBarHeight = -1;
            }
        }
    }

    /**
     * Returns the value from the system resource when it was found and positive; otherwise it
     * falls back to the density table.
     */
    public static final int computeStatusBarHeight(Context context) {
        return statusBarHeight > 0 ? statusBarHeight
                                   : computeStatusBarHeightFromDeprecatedConstants(context);
    }

    @SuppressWarnings("deprecation")
    private static final int computeStatusBarHeightFromDeprecatedConstants(Context context) {
        final DisplayMetrics metrics = new DisplayMetrics();
        final WindowManager windowManager = (WindowManager) context.getSystemService(AlarmState.decrypt(""));
        final Display display = windowManager.getDefaultDisplay();
        // Medium density is the default, so any density the switch does not list, such as xxhigh,
        // also gives 25.
        int statusBarHeight = 25;
        display.getMetrics(metrics);
        // For example, a high-density screen (240 dpi) reports DENSITY_HIGH and gets 38 pixels,
        // while a 120 dpi screen gets 19.
        switch (metrics.densityDpi) {
            case DisplayMetrics.DENSITY_LOW:
                statusBarHeight = 19;
                break;
                
            case DisplayMetrics.DENSITY_MEDIUM:
                statusBarHeight = 25;
                break;
                
            case DisplayMetrics.DENSITY_HIGH:
                statusBarHeight = 38;
                break;
                
            case DisplayMetrics.DENSITY_XHIGH:
                statusBarHeight = 50;
                break;
        }
        return statusBarHeight;
    }

    /**
     * Static form of invokeServiceToggle: it fetches the service from the given context and
     * invokes toggleMethod on it with no arguments. It returns true only when invoke returns
     * without throwing, and false while toggleMethod is still null, which holds until some
     * instance is built with a non-null service.
     */
    public static final boolean tryInvokeService(Context context) {
        boolean success = false;
        if (toggleMethod != null) {
            try {
                Object statusBarService = context.getSystemService(getServiceName(context));
                toggleMethod.invoke(statusBarService);
                success = true;
            } catch (Throwable e) {
            }
        }
        return success;
    }

    /**
     * Fetched once per instance in the constructor; when it is null, no reflective lookups run and
     * the toggle stays unavailable.
     */
    private final Object service;
    /**
     * Coordinates of the active pointer at ACTION_DOWN; downY is compared with the ACTION_UP
     * position to detect a swipe.
     */
    private float downX;
    private float downY;

    private StatusListener listener;
    /**
     * Given in seconds; scheduleAutoHide multiplies it by 1000, so the default of 8 posts the
     * collapse 8000 ms later.
     */
    private int hideDelay = HIDE_DELAY_SECONDS;
    /**
     * Obtained on the first handled touch and reused for every later gesture.
     */
    private SwipeTracker velocityTracker;
    /**
     * Replaced on each ACTION_DOWN, and set to 0 when the pointer lookup there throws.
     */
    private int activePointerId = 255;

    private int displayWidth;
    private int displayHeight;
    private int backgroundColor = 0;
    /**
     * Integer.MAX_VALUE means the layout gave no colour, so onFinishInflate leaves the children's
     * colours alone.
     */
    private int childrenColor = Integer.MAX_VALUE;
    private int maximumVelocity;

    /**
     * expanded is written only by HideHandler once a slide finishes. hideScheduled stays true from
     * the start of an expand until HideHandler runs, which blocks a second expand. hideAnimating
     * is true while a collapse runs, and showChild refuses to act then.
     */
    private boolean expanded = false;
    private boolean slideEnabled = true;
    private boolean actionFired = false;
    private boolean swipeToDismiss = true;
    /**
     * Makes onLayout do its hiding pass only once; onAttachedToWindow clears it so the pass runs
     * again.
     */
    private boolean laidOut = false;
    private boolean hideScheduled = false;
    private boolean hideAnimating = false;
    private boolean indexedChildren = false;
    private boolean locked = false;
    private boolean clockAllowed = false;
    /**
     * The last value given to onBooleanValue, used so that children are told only about changes.
     */
    private boolean propagateVisible = true;

    /**
     * One flag per child position. A set flag keeps that child out of slide animations
     * (BatteryView excepted). It is created lazily or by onLayout, and addView and removeView keep
     * it the same length as the child list.
     */
    private boolean[] childHidden;
    /**
     * Weak references let listeners be garbage-collected while still registered; cleared
     * references are pruned in setBackgroundColor.
     */
    private final ArrayList<WeakReference<BackgroundColorListener>> listeners = new ArrayList<WeakReference<BackgroundColorListener>>();
    private final Handler handler = new Handler();
    private final BounceInterpolator bounceInterpolator = new BounceInterpolator();
    private final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    /**
     * Posted by scheduleAutoHide and removed by cancelAutoHide; collapseStatusBar does nothing
     * when the bar is not expanded.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            collapseStatusBar();
        }
    };

    /**
     * Duplicates are not checked, so registering the same listener twice makes it get each colour
     * change twice.
     */
    public final void addListener(BackgroundColorListener listener) {
        if (listener != null) {
            listeners.add(new WeakReference<BackgroundColorListener>(listener));
        }
    }

    public StatusBarView(Context context) {
        this(context, null);
    }

    /**
     * Four attributes are read with their current field values as defaults, then display size and
     * maximum fling velocity come from DisplayConfig. The reflective lookups follow, and they need
     * the service fetched first.
     */
    public StatusBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        service = context.getSystemService(getServiceName(context));
        if (attrs != null) {
            swipeToDismiss = attrs.getAttributeBooleanValue(AlarmState.decrypt(""), AlarmState.decrypt(""), swipeToDismiss);
            slideEnabled = attrs.getAttributeBooleanValue(AlarmState.decrypt(""), AlarmState.decrypt(""), slideEnabled);
            indexedChildren = attrs.getAttributeBooleanValue(AlarmState.decrypt(""), AlarmState.decrypt(""),
                                                             indexedChildren);
            // When the attribute is absent, the default of Integer.MAX_VALUE keeps the no-colour
            // sentinel.
            childrenColor = attrs.getAttributeIntValue(AlarmState.decrypt(""), AlarmState.decrypt(""), Integer.MAX_VALUE);
        }
        DisplayConfig config = DisplayConfig.get(getContext());
        displayWidth = config.getDisplayWidth();
        displayHeight = config.getDisplayHeight();
        maximumVelocity = config.getMaximumVelocity();

        if (service != null) {
            // getDeclaredMethod below sees only methods declared on this exact class, not
            // inherited ones.
            if (serviceClass == null)
                serviceClass = service.getClass();
            if (toggleMethod == null) {
                try {
                    // Each lookup swallows its own failure and leaves its field null, so one
                    // missing method does not stop the others from being resolved.
                    toggleMethod = serviceClass.getDeclaredMethod(AlarmState.decrypt(""));
                    if (toggleMethod != null)
                        toggleMethod.setAccessible(true);
                } catch (Throwable e) {
                }
            }
            if (statusMethod == null) {
                try {
                    statusMethod = serviceClass.getDeclaredMethod(AlarmState.decrypt(""));
                    if (statusMethod != null)
                        statusMethod.setAccessible(true);
                } catch (Throwable e) {
                }
            }
            if (setLevelMethod == null) {
                try {
                    // Unlike the other two lookups, this method is looked up with a single int
                    // parameter.
                    setLevelMethod = serviceClass.getDeclaredMethod(AlarmState.decrypt(""),
                                                                    int.class);
                    if (setLevelMethod != null)
                        setLevelMethod.setAccessible(true);
                } catch (Throwable e) {
                }
            }
        }
        // Keeps the children's drawing caches after animations, which the frequent slide
        // animations reuse.
        setPersistentDrawingCache(PERSISTENT_ANIMATION_CACHE);
    }


    /**
     * clockAllowed decides whether WPDigitalClock children slide with the rest. It is set after
     * the chained constructor, which never reads it.
     */
    public StatusBarView(Context context, boolean clockAllowed) {
        this(context, null);
        this.clockAllowed = clockAllowed;
    }

    /** The children exist once inflated: they take the colour the layout gives the bar. */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (childrenColor != Integer.MAX_VALUE) {
            setChildrenColor(childrenColor);
        }
    }

    /**
     * Invokes toggleMethod on this instance's own service. actionFired is set only when the
     * invocation returns normally; a throw returns false before that.
     */
    private boolean invokeServiceToggle() {
        boolean success = false;
        if (toggleMethod != null) {
            try {
                toggleMethod.invoke(service);
                success = true;
            } catch (Throwable e) {
                return success;
            }
            actionFired = true;
        }
        return success;
    }

    /**
     * Acts only on a real change, and while sliding is disabled it only stores the flag. Locking a
     * collapsed, idle bar expands the children at once with no auto-hide, so the bar stays open;
     * locking in any other state only cancels the pending collapse. Unlocking collapses the bar
     * when it is expanded, and onTouchEvent ignores touches while locked.
     */
    public final void setLocked(boolean locked) {
        if (locked != this.locked) {
            this.locked = locked;
            if (slideEnabled) {
                if (this.locked) {
                    if (!expanded && !hideScheduled) {
                        hideScheduled = true;
                        showChildrenImmediately();
                    } else {
                        cancelAutoHide();
                    }
                } else {
                    collapseStatusBar();
                }
            }
        }
    }

    public final boolean isLocked() {
        return locked;
    }

    /**
     * Forwards only changes, and only to direct children that are visible and implement
     * BooleanCallback; deeper descendants are not reached.
     */
    @Override
    public final void onBooleanValue(boolean value) {
        if (propagateVisible != value) {
            propagateVisible = value;
            // propagate value to children.
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child != null && child.getVisibility() == VISIBLE
                    && child instanceof BooleanCallback) {
                    ((BooleanCallback) child).onBooleanValue(propagateVisible);
                }
            }
        }
    }

    /**
     * Colours every descendant but not the bar's own background.
     */
    public final void setChildrenColor(int color) {
        applyColorRecursive(this, color);
    }

    /**
     * Depth-first: a child that is both a ViewGroup and an IntCallback gets its descendants
     * coloured first, then its own callback. Each TextView also receives setTextColor with the
     * same value.
     */
    private final void applyColorRecursive(ViewGroup group, int color) {
        final int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = group.getChildAt(i);
            if (child instanceof ViewGroup) {
                applyColorRecursive((ViewGroup) child, color);
            }
            if (child instanceof IntCallback) {
                ((IntCallback) child).onIntValue(color);
            }
            if (child instanceof TextView) {
                ((TextView) child).setTextColor(color);
            }
        }
    }

    /**
     * Runs at most once, since it turns clockAllowed from false to true. Because the flag is
     * already true when the animation is built, each visible clock gets a zero-length, fill-after
     * move up by the measured height, and its flag is cleared so it joins later slides. Before the
     * flags exist, or with sliding off, it only sets clockAllowed.
     */
    public final void hideClocks() {
        if (!clockAllowed) {
            clockAllowed = true;
            if (childHidden != null && slideEnabled) {
                int height = getMeasuredHeight();
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, clockAllowed ? -height
                        : 0);
                animation.setDuration(0);
                animation.setFillEnabled(true);
                animation.setFillAfter(true);

                final int childCount = getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View child = getChildAt(index);
                    if (child != null && child.getVisibility() == VISIBLE && child instanceof WPDigitalClock) {
                        childHidden[index] = clockAllowed ? false : true;
                        child.startAnimation(animation);
                    }
                }
            }
        }
    }

    /**
     * Skips unchanged colours. In a single pass it notifies each live listener and removes cleared
     * references through the iterator, which avoids a ConcurrentModificationException.
     */
    @Override
    public void setBackgroundColor(int color) {
        if (color != backgroundColor) {
            backgroundColor = color;
            super.setBackgroundColor(color);
            for (final Iterator<WeakReference<BackgroundColorListener>> iterator = listeners.iterator(); iterator.hasNext();) {
                final WeakReference<BackgroundColorListener> listener = iterator.next();
                if (listener != null && listener.get() != null) {
                    listener.get().onBackgroundColorChanged(backgroundColor);
                }
                if (listener != null && listener.get() == null) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns the last colour passed through setBackgroundColor, 0 until one is set.
     */
    public final int getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * Takes effect the next time scheduleAutoHide runs; a countdown that is already pending keeps
     * its old delay.
     */
    public final void setHideDelay(int delaySeconds) {
        hideDelay = delaySeconds;
    }

    public final void setSwipeToDismiss(boolean swipeToDismiss) {
        this.swipeToDismiss = swipeToDismiss;
    }

    /**
     * One-way switch: with slideEnabled still true inside, the animation moves by 0, pinning each
     * visible child at its laid-out position and marking it hidden. After slideEnabled turns
     * false, dispatchDraw uses the default drawing and the slide methods do nothing; only
     * onRestoreInstanceState can turn sliding back on.
     */
    public final void disableSlide() {
        if (slideEnabled) {
            if (childHidden != null) {
                int height = getMeasuredHeight();
                TranslateAnimation animation = new TranslateAnimation(0, 0, 0, slideEnabled ? 0 : -height);
                animation.setDuration(0);
                animation.setFillEnabled(true);
                animation.setFillAfter(true);

                final int childCount = getChildCount();
                for (int index = 0; index < childCount; index++) {
                    View child = getChildAt(index);
                    if (child != null && child.getVisibility() == VISIBLE) {
                        child.startAnimation(animation);
                        if (slideEnabled && !childHidden[index]) {
                            childHidden[index] = true;
                        } else if (!slideEnabled && childHidden[index]) {
                            childHidden[index] = false;
                        }
                    }
                }

            }
            slideEnabled = false;
        }
    }

    /**
     * Rebuilds childHidden one entry shorter and copies, in order, the flags of every child other
     * than the one being removed; without an earlier array all the flags start false. For example,
     * flags [t,f,t] with the middle child removed become [t,t].
     */
    @Override
    public void removeView(View view) {
        if (view != null) {
            final int childCount = getChildCount();
            final boolean[] oldHidden = childHidden;
            childHidden = new boolean[childCount - 1];

            int myIndex = 0;
            for (int index = 0; index < childCount; index++) {
                if (!view.equals(getChildAt(index))) {
                    if (myIndex < childCount - 1) {
                        if (oldHidden != null) {
                            childHidden[myIndex] = oldHidden[index];
                        }
                        myIndex++;
                    }
                }

            }
            super.removeView(view);
        }
    }

    /**
     * Inserts a false flag at the new child's position; a negative index means the child was
     * appended. For example, flags [t,f] with a child added at 1 become [t,false,f].
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (childHidden != null) {
            final boolean[] oldHidden = childHidden;
            final int at = index < 0 ? oldHidden.length : index;
            childHidden = new boolean[getChildCount()];
            System.arraycopy(oldHidden, 0, childHidden, 0, at);
            System.arraycopy(oldHidden, at, childHidden, at + 1, oldHidden.length - at);
        }
    }

    /**
     * Expands with every delay set to zero and schedules no auto-hide; setLocked relies on this.
     */
    private final synchronized void showChildrenImmediately() {
        animateChildren(true, true);
    }

    private final synchronized void scheduleChildrenAnimation(boolean expand) {
        animateChildren(expand, false);
    }

    /**
     * Creates the flags if they are missing, picks a child for each position, and schedules its
     * slide. A last message with arg2 set is sent after childCount*50 ms (0 when immediate), which
     * is when the last staggered slide starts. For example, with 4 children it is sent at 200 ms,
     * and SlideHandler hands off to HideHandler 375 ms after that.
     */
    private final synchronized void animateChildren(boolean expand, boolean immediate) {
        final int childCount = getChildCount();
        if (childHidden == null) {
            childHidden = new boolean[childCount];
        }
        final SlideHandler slideHandler = new SlideHandler();
        for (int index = 0; index < childCount; index++) {
            View child = null;
            // Positions with no matching IntValueProvider get a null child and are skipped. The
            // flag read is the one at the position, not at the matched child's own index.
            if (indexedChildren) {
                // Find the child whose own index matches this position.
                for (int childIndex = 0, totalCount = getChildCount(); childIndex < totalCount; childIndex++) {
                    final View candidate = getChildAt(childIndex);
                    if (candidate != null && candidate instanceof IntValueProvider
                        && ((IntValueProvider) candidate).getIntValue() == index) {
                        child = candidate;
                        break;
                    }
                }
            } else {
                child = getChildAt(index);
            }
            
            scheduleChildAnimation(index, child, childCount, slideHandler, expand, immediate);
            // A WPDigitalClock at this raw position gets a second message with the same delay.
            // When indexedChildren picked a different child above, this adds the clock's own
            // slide.
            if (getChildAt(index) instanceof WPDigitalClock) {
            	scheduleChildAnimation(index, getChildAt(index), childCount, slideHandler, expand, immediate);
            }
        }
        // Completes the slide after the last child has started, whichever children took part.
        final Message done = new Message();
        done.arg1 = expand ? 1 : 0;
        // arg2 marks the completion message; its obj is null, so SlideHandler animates nothing for
        // it.
        done.arg2 = 1;
        slideHandler.sendMessageDelayed(done, immediate ? 0 : childCount * 50);
    }

    /**
     * Skips null and non-visible children, clocks while clockAllowed is false, and flagged
     * children other than BatteryView. Expanding delays by (childCount - index) * 50 ms and
     * collapsing by index * 50 ms. For example, with 3 children an expand starts index 2 at 50 ms
     * and index 0 at 150 ms, while a collapse starts index 0 at once.
     */
    private final void scheduleChildAnimation(int index, View child, final int childCount,
            final SlideHandler slideHandler, boolean expand, boolean immediate) {
        if (child != null && child.getVisibility() == VISIBLE) {
            if (child instanceof WPDigitalClock && !clockAllowed) {
                return;
            }
            if (!childHidden[index] || child instanceof BatteryView) {
                Message message = new Message();
                message.obj = child;
                message.arg1 = expand ? 1 : 0;
                if (immediate) {
                    slideHandler.sendMessage(message);
                } else {
                    slideHandler.sendMessageDelayed(message, (expand ? childCount - index : index)
                            * 50);
                }
            }
        }
    }

    /**
     * Only an expanded bar collapses; hideAnimating stays set until HideHandler clears it.
     */
    private void collapseStatusBar() {
        if (expanded) {
            hideAnimating = true;
            scheduleChildrenAnimation(false);
        }
    }

    /** Expands the bar as a tap does when active; drops a pending auto-collapse when not. */
    public final void setActive(boolean active) {
        // Turning inactive only cancels the countdown; an expanded bar stays open until collapse
        // or a later timer.
        if (!active) {
            cancelAutoHide();
        } else if (slideEnabled && !expanded && !hideScheduled) {
            hideScheduled = true;
            scheduleChildrenAnimation(true);
            scheduleAutoHide();
        }
    }

    /** Collapses the bar now. */
    public final void collapse() {
        cancelAutoHide();
        collapseStatusBar();
    }

    /** Sets whether the bar responds to touch. */
    public final void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    /**
     * Each call posts another copy of the runnable; the touch path cancels the old one before
     * re-posting.
     */
    private void scheduleAutoHide() {
        handler.postDelayed(hideRunnable, hideDelay * 1000);
    }

    private void cancelAutoHide() {
        handler.removeCallbacks(hideRunnable);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return super.onInterceptTouchEvent(event);
    }

    private boolean consumeTouch = false;
    private boolean interactive = true;

    /**
     * When true, onTouchEvent returns true to keep the gesture; otherwise it returns
     * RelativeLayout's own result.
     */
    public final void setConsumeTouch(boolean consume) {
        consumeTouch = consume;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Locked or non-interactive bars skip all tracking and behave like a plain RelativeLayout.
        if (locked || !interactive) {
            return super.onTouchEvent(event);
        } else {
            if (slideEnabled) {
                invalidate();
            }
            synchronized (event) {
                if (velocityTracker == null) {
                    velocityTracker = SwipeTracker.obtain();
                }
                velocityTracker.addMovement(event);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        // Takes the id of the last pointer in the event, clamped at index 0 so
                        // that an empty pointer list cannot give -1.
                        activePointerId = event.getPointerId(Math.max(0, event.getPointerCount() - 1));
                        try {
                            int pointerIndex = event.findPointerIndex(activePointerId);
                            downX = event.getX(pointerIndex);
                            downY = event.getY(pointerIndex);
                        } catch (Throwable e) {
                            // If the pointer lookup throws, the primary pointer's coordinates are
                            // used instead.
                            activePointerId = 0;
                            downX = event.getX();
                            downY = event.getY();
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        velocityTracker.computeVelocity(maximumVelocity);
                        // Computed in pixels per second, capped at maximumVelocity, and truncated
                        // to an int.
                        final int velocity = (int) velocityTracker.getVelocity(activePointerId);
                        float dy;
                        final int pointerIndex = event.findPointerIndex(activePointerId);
                        try {
                            dy = event.getY(pointerIndex);
                        } catch (Throwable e) {
                            dy = event.getY();
                        }
                        boolean didSwipe = false;
                        // A swipe means the finger moved vertically further than the bar's own
                        // height. For example, with a 40-pixel bar, pressing at y=10 and lifting
                        // at y=120 gives 110 > 40, so it counts as a swipe.
                        if (Math.abs(downY - dy) > getHeight()) {
                            didSwipe = true;
                        }
                        // 350 separates a fling from a tap.
                        if (velocity > 350 && didSwipe
                                && swipeToDismiss) {
                            invokeServiceToggle();
                        } else if (velocity < 350
                                && !didSwipe && slideEnabled) {
                            if (!expanded && !hideScheduled) {
                                hideScheduled = true;
                                scheduleChildrenAnimation(true);
                                scheduleAutoHide();
                            } else {
                                // The bar is already expanded or expanding, so the countdown
                                // restarts and keeps it open another hideDelay seconds.
                                cancelAutoHide();
                                scheduleAutoHide();
                            }
                        }
                        break;
                }
            }
            if (!consumeTouch)
                return super.onTouchEvent(event);
            return true;
        }
    }

    /**
     * Works only on a collapsed, idle bar with sliding on. It pins the matching child at its
     * laid-out position with a zero-length, fill-after animation and sets its flag so later slides
     * skip it. It returns true only when the flag changed, so a child that is already flagged or
     * is not a child returns false.
     */
    public final boolean hideChild(View child) {
        boolean success = false;
        if (slideEnabled && child != null && !expanded && !hideScheduled) {
            final int childCount = getChildCount();
            if (childHidden == null)
                childHidden = new boolean[childCount];

            for (int index = 0; index < childCount; index++) {

                final View currentChild = getChildAt(index);
                if (child != null && child.equals(currentChild) && !childHidden[index]) {

                    if (slideEnabled && !expanded && !hideScheduled) {

                        final int childCount2 = getChildCount();
                        if (index >= childCount2 || index < 0)
                            return success;

                        if (childHidden == null)
                            childHidden = new boolean[childCount2];

                        if (!childHidden[index]) {
                            TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, 0, 0);
                            slideAnimation.setDuration(0);
                            slideAnimation.setFillEnabled(true);
                            slideAnimation.setFillAfter(true);

                            final View presentChild = getChildAt(index);
                            if (presentChild == null)
                                return success;
                            presentChild.startAnimation(slideAnimation);
                            childHidden[index] = true;
                            success = true;
                        }
                    }
                    break;
                }
            }
        }
        return success;
    }

    /**
     * The inverse of hideChild: it moves a flagged child up by the current height with a
     * zero-length, fill-after animation and clears its flag so that it slides with the others
     * again. Unlike hideChild it is allowed while expanded, but it refuses to act during a
     * collapse. It returns true only when the flag was cleared.
     */
    public final boolean showChild(View child) {
        boolean success = false;
        if (slideEnabled && child != null && !hideAnimating) {
            final int childCount = getChildCount();
            if (childHidden == null) {
                childHidden = new boolean[childCount];
            }
            for (int index = 0; index < childCount; index++) {
                final View currentChild = getChildAt(index);
                if (child != null && child.equals(currentChild) && childHidden[index]) {

                    final int childCount2 = getChildCount();
                    if (index >= childCount2 || index < 0)
                        return success;

                    if (childHidden == null) {
                        childHidden = new boolean[childCount2];
                    }

                    if (slideEnabled) {
                        // Stays false here because the outer check already excludes hideAnimating.
                        if (hideAnimating) {
                            childHidden[index] = false;
                            return success;
                        }
                        if (childHidden[index]) {
                            int height = getHeight();
                            TranslateAnimation slideAnimation = new TranslateAnimation(0, 0, 0, -height);
                            slideAnimation.setDuration(0);
                            slideAnimation.setFillEnabled(true);
                            slideAnimation.setFillAfter(true);

                            final View presentChild = getChildAt(index);
                            if (presentChild == null)
                                return success;

                            presentChild.startAnimation(slideAnimation);
                            childHidden[index] = false;
                            success = true;
                        }
                    }
                    return success;
                }
            }
        }
        return success;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The first layout after attach builds a fresh flag array, so any flags set earlier by
        // hideChild are dropped. Each visible child is pinned one measured height up, except
        // clocks that are not allowed; those only get their flag set.
        if (!laidOut && slideEnabled) {
            final int childCount = getChildCount();
            childHidden = new boolean[childCount];
            final int height = getMeasuredHeight();
            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -height);
            animation.setDuration(0);
            animation.setFillEnabled(true);
            animation.setFillAfter(true);

            for (int index = 0; index < childCount; index++) {
                final View child = getChildAt(index);
                if (child != null && child.getVisibility() == VISIBLE) {
                    if (child instanceof WPDigitalClock && !clockAllowed) {
                        childHidden[index] = true;
                    } else {
                        child.startAnimation(animation);
                        childHidden[index] = false;
                    }
                }
            }
            laidOut = true;
            invalidate();
        }
    }

    /**
     * Stays false until the first sliding dispatchDraw pass and is never reset.
     */
    private boolean drawn = false;

    @Override
    public void onDraw(Canvas canvas) {
        if (getVisibility() == VISIBLE) {
            super.onDraw(canvas);
        }
    }
    
    /**
     * With sliding on, the first pass draws only clocks that are not allowed, and every later pass
     * draws all visible children. Sliding off falls back to RelativeLayout's normal drawing.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        if (getVisibility() == VISIBLE) {
            if (!slideEnabled) {
                super.dispatchDraw(canvas);
            } else {
                long drawingTime = getDrawingTime();
                final int childCount = getChildCount();
                for (int index = 0; index < childCount; index++) {
                    final View child = getChildAt(index);
                    if ((child instanceof WPDigitalClock && !clockAllowed) || drawn) {
                        if (child.getVisibility() == VISIBLE) {
                            drawChild(canvas, child, drawingTime);
                        }
                    }
                }
                drawn = true;
            }
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clearing laidOut makes the next layout move the children up again. This is skipped while
        // locked, so a locked, expanded bar keeps its position across detach and attach.
        if (!locked && slideEnabled) {
            laidOut = false;
            requestLayout();
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * A new handler is made for each animateChildren call, bound to the creating thread's looper.
     * Expanding moves a child from one measured height up down to 0 over 375 ms with a bounce;
     * collapsing moves it from 0 up over 250 ms with deceleration. Fill-after holds the end
     * position, and all messages are ignored once sliding is disabled.
     */
    private final class SlideHandler extends Handler {

        @Override
        public final void handleMessage(Message msg) {
            if (slideEnabled) {
                View child = (View) msg.obj;
                boolean expand = msg.arg1 == 1;
                boolean callback = msg.arg2 == 1;
                if (child != null && (!(child instanceof WPDigitalClock) || clockAllowed)) {
                    int height = getMeasuredHeight();
                    TranslateAnimation animation = new TranslateAnimation(0, 0, expand ? -height
                            : 0, expand ? 0 : -height);
                    animation.setInterpolator(expand ? bounceInterpolator : decelerateInterpolator);
                    animation.setDuration(expand ? 375 : 250);
                    animation.setFillEnabled(true);
                    animation.setFillAfter(true);
                    child.startAnimation(animation);
                }
                if (callback) {
                    // The completion message always waits 375 ms, the longer of the two durations,
                    // before HideHandler records the new state.
                    final HideHandler hideHandler = new HideHandler();
                    final Message hideMessage = new Message();
                    hideMessage.arg1 = msg.arg1;
                    hideHandler.sendMessageDelayed(hideMessage, 375);
                }
            }
        }
    }

    private final class HideHandler extends Handler {
        @Override
        public final void handleMessage(Message msg) {
            // arg1 copied from the completion message gives the final direction: 1 means expanded.
            expanded = msg.arg1 == 1;
            if (expanded && listener != null) {

            }
            hideScheduled = false;
            hideAnimating = false;
            // postInvalidate redraws the bar once the state has changed.
            postInvalidate();
        }
    }

    //
    // Saving / Restoring instance state
    //

    @Override
    protected Parcelable onSaveInstanceState() {
        // Saves the superclass state and six flags. The expanded state, laidOut, childHidden and
        // the colours are not saved, so they start fresh after a restore.
        final Bundle bundle = new Bundle();
        bundle.putParcelable(AlarmState.decrypt(""), super.onSaveInstanceState());
        bundle.putBoolean(AlarmState.decrypt(""), locked);
        bundle.putBoolean(AlarmState.decrypt(""), indexedChildren);
        bundle.putBoolean(AlarmState.decrypt(""), slideEnabled);
        bundle.putBoolean(AlarmState.decrypt(""), swipeToDismiss);
        bundle.putBoolean(AlarmState.decrypt(""), clockAllowed);
        bundle.putBoolean(AlarmState.decrypt(""), propagateVisible);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Expects the Bundle built by onSaveInstanceState, and the keys must match the ones used
        // there.
        final Bundle bundle = (Bundle) state;
        super.onRestoreInstanceState(bundle.getParcelable(AlarmState.decrypt("")));
        locked = bundle.getBoolean(AlarmState.decrypt(""));
        indexedChildren = bundle.getBoolean(AlarmState.decrypt(""));
        slideEnabled = bundle.getBoolean(AlarmState.decrypt(""));
        swipeToDismiss = bundle.getBoolean(AlarmState.decrypt(""));
        clockAllowed = bundle.getBoolean(AlarmState.decrypt(""));
        propagateVisible = bundle.getBoolean(AlarmState.decrypt(""));
    }


}
