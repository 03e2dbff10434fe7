/*
 * Resolves a context for a fixed target package, reads three strings from its resources, and then
 * sorts window-state accessibility events into a primary and a secondary watched window, telling a
 * WatcherListener when each is shown or hidden. onAccessibilityEvent is the entry point; the
 * visibility flags, first-seen window ids and the last seen class name carry state from one event
 * to the next, so leaving a watched window can be detected. Notifications go only to a listener
 * set with setListener, and clearState drops both the listener and the remembered class name.
 */
package com.taltelio.android.wp7bar;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;
import com.taltelio.android.wp7bar.util.PrefsHelper;

/**
 * Watches window state changes of another package and reports to a
 * listener when its watched windows are shown or hidden.
 */
public final class AccessibilityWatcher {

	// Simple class TAG for easy logging.
	public static final String TAG = AccessibilityWatcher.class.getSimpleName();

	/*
	 * The package holding the views we wish to watch, and the names of
	 * resources in that package that are read at construction time.
	 */
	private static final String
		BUTTON_RESOURCE = PrefsHelper.decode(StringCodec.decode("")),
		TITLE_RESOURCE = PrefsHelper.decode(StringCodec.decode("")),
		PACKAGE_RESOURCE = PrefsHelper.decode(StringCodec.decode("")),
		
		PACKAGE_NAME = PrefsHelper.decode(StringCodec.decode(""));
	
	public static final String
		SYSTEM_PACKAGE = PrefsHelper.decode(StringCodec.decode(""));
	
	private static final String
		KEY_G = PrefsHelper.decode(StringCodec.decode("")),
		
		WATCHED_CLASS_NAME = PrefsHelper.decode(StringCodec.decode("")),
		
		KEY_I = PrefsHelper.decode(StringCodec.decode("")),
		KEY_J = PrefsHelper.decode(StringCodec.decode("")),
		KEY_K = PrefsHelper.decode(StringCodec.decode("")),
		KEY_L = PrefsHelper.decode(StringCodec.decode("")),
		KEY_M = PrefsHelper.decode(StringCodec.decode("")),
		KEY_N = PrefsHelper.decode(StringCodec.decode("")),
		
		RESOURCE_TYPE = PrefsHelper.decode(StringCodec.decode(""));
	
	private final String
		titleText,
		buttonText,
		packageLabel;
	
	private final Context
		baseContext,
		packageContext;
	
	private final Resources resources;
	
	private WatcherListener listener;
	private String lastClassName;
	private boolean
		primaryVisible = false,
		secondaryVisible = false;
	
	private int
		primaryWindowId = -1, secondaryWindowId = -1;
	
	/**
	 * If the target package is not installed, createPackageContext throws, so packageContext and
	 * resources stay null and all three loaded strings end up null.
	 */
	public AccessibilityWatcher(final Context baseContext) {
		this.baseContext = baseContext;
		
		Context currContext;
		
		try {
			currContext = this.baseContext.createPackageContext(PACKAGE_NAME,
				Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_RESTRICTED);
		} catch (final PackageManager.NameNotFoundException e) {
			currContext = null;
		}
		
		packageContext = currContext;
		resources = (packageContext != null) ? (packageContext.getResources()) : (null);
		
		titleText = loadResourceString(TITLE_RESOURCE);
		buttonText = loadResourceString(BUTTON_RESOURCE);
		packageLabel = loadResourceString(PACKAGE_RESOURCE);
	}
	
	/**
	 * Only the listener and lastClassName are reset; the visibility flags and recorded window ids
	 * keep their values.
	 */
	public final void clearState() {
		lastClassName = null;
		listener = null;
	}
	
	
	/**
	 * Looks the name up as a RESOURCE_TYPE resource of the target package and returns null when
	 * there are no resources, when getIdentifier returns 0 for an unknown name, or when getString
	 * throws NotFoundException.
	 */
	private final String loadResourceString(final String resourceName) {
		String resourceString = null;
		
		try {
			final int resourceId;
			
			if (resources != null) {
				resourceId = resources.getIdentifier(resourceName, RESOURCE_TYPE, PACKAGE_NAME);
				
				if (resourceId != 0) {
					resourceString = resources.getString(resourceId);
				}
			}
		} catch (Resources.NotFoundException e) {
			
		}
		
		return resourceString;
	}
	
	public final void setListener(final WatcherListener listener) {
		this.listener = listener;
	}
	
	public static interface WatcherListener {
		public void onPrimaryChanged(final boolean visible);
		public void onSecondaryChanged(final boolean visible);
	}
	
	
	/**
	 * Null-safe check that is true only when className equals one of four fixed keys; it ignores
	 * the package, so a match from any app counts.
	 */
	private static final boolean
		isTargetClass(final String className) {
			
		return (((className != null) && (!StringCodec.decode("").equals(className))) ? (true) : (false))
			&& (KEY_M.equals(className) || KEY_L.equals(className)
				|| KEY_K.equals(className) || KEY_N.equals(className));
	}
	
	/**
	 * Copies by writing the object into a Parcel, rewinding to position 0 and reading it back with
	 * the source's class loader; src must be non-null because getClass is called on it.
	 */
	public static final <T extends Parcelable> T copyParcelable(final T src) {
		final Parcel p = Parcel.obtain();
		p.writeValue(src);
		p.setDataPosition(0);
        
		final T dest = (T) p.readValue(src.getClass().getClassLoader());
		p.recycle();
		
		return dest;
	}
	
	/**
	 * Synchronized so the flags, window ids and lastClassName stay consistent across events; every
	 * event type except TYPE_WINDOW_STATE_CHANGED is ignored.
	 */
	public final synchronized void onAccessibilityEvent(final AccessibilityEvent event) {
		
		switch (event.getEventType()) {
			case AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED:
				
				// A plain FrameLayout is recognised by the actions its source node offers.
				final boolean isPrimaryWatched = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && (event.getSource() != null)
					&& (846 == event.getSource().getActions())));
				
				// The primary window matches when the class equals WATCHED_CLASS_NAME, or is a
				// FrameLayout whose source node's action bitmask equals a fixed value, and in both
				// cases the event comes from PACKAGE_NAME.
				if (((WATCHED_CLASS_NAME != null && WATCHED_CLASS_NAME.equals(
						event.getClassName())) ||
						
					(FrameLayout.class.getName().equals((String) event.getClassName())
						&& (isPrimaryWatched)))
						
					&& ((PACKAGE_NAME != null) && (PACKAGE_NAME.equals(event.getPackageName())))) {

					
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						// -1 marks an unset id, so only the first matching window's id is kept.
						if (primaryWindowId == -1) {
							primaryWindowId = event.getWindowId();
						}
					}
					
					primaryVisible = true;
					
					if (listener != null) {
						listener.onPrimaryChanged(true);
					}
				} else if (
					(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
						&& primaryVisible)
					
					|| WATCHED_CLASS_NAME.equals(lastClassName)
					&& !WATCHED_CLASS_NAME.equals(event.getClassName())) {
					
					// Because && binds tighter than ||, hiding happens either on Jelly Bean or
					// later whenever primary was visible and this event doesn't match, or when the
					// previous event was WATCHED_CLASS_NAME and this one isn't; for example, on
					// API 16 a visible primary followed by any other app's window reports false.
					primaryVisible = false;
				
					if (listener != null) {
						listener.onPrimaryChanged(false);
					}
				}
				
				final boolean isSecondaryWatched = ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&
						((event.getSource() != null) && (77 == event.getSource().getActions())));
				
				// The secondary window matches on any of the four target classes, or on a
				// FrameLayout from PACKAGE_NAME whose action bitmask equals a different fixed
				// value.
				if ((isTargetClass((String) event.getClassName()))
					|| ((FrameLayout.class.getName().equals(
						(String) event.getClassName())) && (PACKAGE_NAME.equals(event.getPackageName()))
						
						&& isSecondaryWatched)
					) {
						
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						if (secondaryWindowId == -1) {
							secondaryWindowId = event.getWindowId();
						}
					}
					
					secondaryVisible = true;
					
					if (listener != null) {
						listener.onSecondaryChanged(true);
					}
				} else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && secondaryVisible)
					|| (isTargetClass(lastClassName) && !isTargetClass((String) event.getClassName()))) {
					
					// Mirrors the primary hide rule, using isTargetClass on the previous and
					// current class names.
					secondaryVisible = false;
					
					if (listener != null) {
						listener.onSecondaryChanged(false);
					}
				}
				
				// Stored only after both checks, so the hide rules above always compare against
				// the previous event's class.
				lastClassName = (String) event.getClassName();
				
				break;
				
			default:
				break;
		}
	}
}
