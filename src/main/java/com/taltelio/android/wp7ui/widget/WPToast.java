/*
 * Shows a toast as a full-width strip at the top of the screen, placed just below a StatusBarView
 * if one is found in the activity's view tree. While the toast is up, that status bar's background
 * is animated to the theme's transition colour and back. show and cancel post the forward and
 * reverse steps to a Handler, and detaching the toast view posts the reverse again. Attaching and
 * detaching the view also notify static, weakly held VisibilityListeners and send a broadcast with
 * the visibility and background colour. createToast is the public way to build one, since the
 * constructor is private.
 */
package com.taltelio.android.wp7ui.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.taltelio.android.wp7ui.statusbar.StatusBarView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import theme.Theme;
import drawable.DrawableFactory;

public class WPToast extends Toast {
public final static String TAG =
WPToast.class.getSimpleName();

// Listeners
public static interface VisibilityListener {
	public void onVisibilityChanged(boolean isVisible);
}
/**
 * Weak references mean registering does not keep a listener alive; cleared entries are pruned each
 * time the toast view attaches or detaches.
 */
private static final ArrayList<WeakReference<VisibilityListener>>
listeners = new ArrayList<WeakReference<VisibilityListener>>();
public static final void addListener(VisibilityListener listener) {
	if(listener != null)
		listeners.add(new WeakReference<VisibilityListener>(listener));
}
public static final void clearListeners() {
	listeners.clear();
}

// Animation.
private static final int durationResId =
Resources.getSystem().getIdentifier(
StringDecoder.decode(""),
StringDecoder.decode(""),
StringDecoder.decode(""));

/**
 * Uses the system integer resource when its identifier resolves and its value is non-negative,
 * otherwise 400 ms; it is computed once per class load.
 */
private static final int transitionDuration =
durationResId != 0 &&
Resources.getSystem().getInteger(durationResId) >= 0 ?
Resources.getSystem().getInteger(durationResId) :
400;
private TransitionDrawable transition;

private StatusBarView statusBar;
private WPToastView toastView;
private static Drawable sharedBackground;
/**
 * Background colour of the status bar as found at construction; the show transition starts from
 * it.
 */
private int statusBarColor = 0;

private WPToast(Context context) {
	super(context);
	toastView = new WPToastView(context);
	toastView.setAttachListener(attachListener);
	
	// Y offset of the toast: the status bar's screen top plus its height. It stays 0 when no
	// status bar is found or a ClassCastException occurs during the lookup.
	int statusBarHeight = 0;
	try {
	if(context instanceof Activity) {
		final Activity activity = (Activity)context;
		final View decorView = activity.getWindow().getDecorView();
		if(decorView != null) {
			statusBar = findStatusBar(decorView);
			if(statusBar != null) {
				int[] location = new int[2];
				statusBar.getLocationOnScreen(location);
				statusBarHeight = location[1] + statusBar.getHeight();
				statusBarColor = statusBar.getBackgroundColor();
			}
		}
	} } catch(ClassCastException e) {
	}
	
	setGravity(Gravity.TOP, 0, statusBarHeight);
	if(sharedBackground != null)
		toastView.setIcon(sharedBackground);
	setView(toastView);
}

@Override
public void show() {
	// The transition is posted, so it runs after this method, including super.show(), has
	// returned.
	handler.post(showTransitionTask);
	super.show();
}

@Override
public void cancel() {
	super.cancel();
	handler.post(hideTransitionTask);
}

/**
 * Depth-first search in child order that returns the first StatusBarView, or null when the tree
 * has none.
 */
private final StatusBarView findStatusBar(View view) {
	StatusBarView statusBar = null;
	if(view instanceof StatusBarView)
		statusBar = (StatusBarView)view;
	else if(view instanceof ViewGroup) {
		ViewGroup parent = (ViewGroup)view;
		for(int i = 0, l = parent.getChildCount(); i < l; i++) {
			statusBar = findStatusBar(parent.getChildAt(i));
			if(statusBar != null) break;
		}
	}
	
	return statusBar;
}

private final Handler handler = new Handler();
private final WPToastView.AttachListener attachListener =
new WPToastView.AttachListener() {
	@Override
	public final void onDetached() {
		// Reverses after 60 ms; if cancel has already reversed the transition, the task finds it
		// null and does nothing.
		handler.postDelayed(hideTransitionTask, 60);
		
		// Notifies each live listener with false and removes entries whose referent has been
		// collected; it.remove keeps the iteration valid while removing.
		for(Iterator<WeakReference<VisibilityListener>> it = listeners.iterator(); it.hasNext(); ) {
			WeakReference<VisibilityListener> l = it.next();
			if(l != null && l.get() != null)
				l.get().onVisibilityChanged(false);
			if(l != null && l.get() == null)
				it.remove();
		}
	}

	@Override
	public final void onAttached() {
		for(Iterator<WeakReference<VisibilityListener>> it = listeners.iterator(); it.hasNext(); ) {
			WeakReference<VisibilityListener> l = it.next();
			if(l != null && l.get() != null)
				l.get().onVisibilityChanged(true);
			if(l != null && l.get() == null)
				it.remove();
		}
	}
};

private final Runnable showTransitionTask = new Runnable() {
	@Override
	public final void run() {
		if(statusBar != null) {
			// Each show builds a fresh transition from the recorded colour to the theme colour,
			// keeping the bar's top and bottom padding, and makes it the bar's background.
			transition = DrawableFactory.createTransition(statusBarColor,
			Theme.transitionColor(), statusBar.getPaddingTop(), statusBar.getPaddingBottom());
			statusBar.setBackgroundDrawable(transition);
			transition.startTransition(transitionDuration);
		}
	}
};

private final Runnable hideTransitionTask = new Runnable() {
	@Override
	public final void run() {
		if(transition != null)
		transition.reverseTransition(transitionDuration);
		// Reversed once: the cancel and the detach both post this task.
		transition = null;
	}
};

public static WPToast createToast(Context context, String text) {
	WPToast toast = new WPToast(context);
	// A null sharedBackground leaves the title without an icon.
	toast.toastView.setIcon(sharedBackground);
	toast.toastView.setTitle(text);
	toast.setDuration(Toast.LENGTH_LONG);
	return toast;
}

public final static class WPToastView extends LinearLayout {
	private WPTextView titleView, timeView;
	private boolean showTime = false;
	private AttachListener attachListener;
	
	public WPToastView(Context context) {
		super(context);
		// Both constructors leave showTime false, so initViews adds no time line. With it true,
		// the time line would sit above the title and the padding would be tighter.
		this.showTime = false;
		initViews();
	}
	
	public WPToastView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public final void setTitle(String text) {
		if(showTime)
		timeView.setText(currentTime());
		titleView.setText(text);
	}
	
	private void initViews() {
		titleView = new WPTextView(getContext());
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9f);
		titleView.setGravity(Gravity.LEFT);
		titleView.setTextColor(Color.WHITE);
		titleView.setSingleLine(true);
		titleView.setCompoundDrawablePadding(10);
		
		if(showTime) {
			timeView = new WPTextView(getContext());
			timeView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			timeView.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9f);
			timeView.setGravity(Gravity.RIGHT);
			timeView.setTextColor(Color.WHITE);
			timeView.setPadding(0, 0, 10, 0);
			timeView.setText(currentTime());
			
			addView(timeView);
		}
		
		setBackgroundColor(Theme.backgroundColor());
		if(showTime)
			setPadding(15, 5, 5, 8);
		else setPadding(15, 12, 12, 12);
		setOrientation(VERTICAL);
		// A minimum width larger than any screen makes the strip stretch as wide as its window
		// allows.
		setMinimumWidth(9999);
		addView(titleView);
	}
	
	public final void setIcon(Drawable icon) {
		titleView.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	}
	
	public interface AttachListener {
		public void onAttached();
		public void onDetached();
	}
	
	public final void setAttachListener(AttachListener listener) {
		attachListener = listener;
	}
	
	/**
	 * Sends a broadcast carrying the visibility flag, a colour and this app's package name.
	 */
	private final void broadcastState(boolean isVisible, int backgroundColor) {
		final Intent intent = new Intent(StringDecoder.decode(""));
		intent.putExtra(StringDecoder.decode(""), isVisible);
		intent.putExtra(StringDecoder.decode(""), backgroundColor);
		intent.putExtra(StringDecoder.decode(""), getContext().getPackageName());
		getContext().sendBroadcast(intent);
	}
	
	@Override
	public final void onAttachedToWindow() {
		// The attach listener is told before the broadcast is sent; detaching follows the same
		// order.
		if(attachListener != null)
			attachListener.onAttached();
		super.onAttachedToWindow();
		broadcastState(true, Theme.backgroundColor());
	}
	
	@Override
	public final void onDetachedFromWindow() {
		if(attachListener != null)
			attachListener.onDetached();
		super.onDetachedFromWindow();
		broadcastState(false, Theme.backgroundColor());
	}
	
	@Override
	protected final void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		// Window visibility changes are broadcast too, with true only for VISIBLE.
		broadcastState(visibility == VISIBLE, Theme.backgroundColor());
	}
	
	@SuppressWarnings("deprecation")
	private final static String currentTime() {
		Date currentTime = new Date();
		int hours = currentTime.getHours();
		int minutes = currentTime.getMinutes();
		// The hour is the unpadded local hour 0 to 23, joined to the minutes by a fixed string.
		// Minutes under 10 get a fixed prefix string before the digit, so 9:05 is built from 9,
		// the joining string, the prefix and 5.
		return new StringBuilder().append(hours).append(StringDecoder.decode("")).append(minutes < 10 ? (new StringBuilder(StringDecoder.decode("")).append(minutes).toString()) : (Object)minutes).toString();
	}
}
}
