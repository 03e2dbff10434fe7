package com.taltelio.android.wp7bar;

import android.app.ActivityManager;
import android.app.IActivityWatcher;
import android.app.IProcessObserver;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IInterface;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.IRotationWatcher;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7bar.util.PrefsHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * This class is responsible for controlling the overlay used to detect fullscreen
 * mode.
 */
public final class FullscreenMonitor {
	// Fields //
	/** The class tag. */
	public static final String TAG=FullscreenMonitor.class.getSimpleName();
	/** The package name of this application. */
	public static final String PACKAGE_NAME=FullscreenMonitor.class.getPackage().getName();
	/** The name of the service. */
	public static final String SERVICE_NAME=PrefsHelper.resolve(StringDecoder2.decryptString(""));
	/** A further decoded name that is not used. */
	@SuppressWarnings("unused")
	private static final String SPARE_NAME=
			PrefsHelper.resolve(StringDecoder2.decryptString(""));
	/** The name of the boolean layout params field that is set to true. */
	private static final String LAYOUT_FLAG_FIELD=
			PrefsHelper.resolve(StringDecoder2.decryptString(""));
	/** The name of the service method that takes the rotation watcher. */
	private static final String ROTATION_WATCHER_METHOD=
			PrefsHelper.resolve(StringDecoder2.decryptString(""));
	/** The name of the service method whose integer result is cached. */
	private static final String SERVICE_VALUE_METHOD=
			PrefsHelper.resolve(StringDecoder2.decryptString(""));
	/** The name of the method called with a newly created activity watcher. */
	private static final String ACTIVITY_WATCHER_INITIAL_METHOD=
			PrefsHelper.resolve(StringDecoder2.decryptString(""));
	/** The name of the method called with an existing activity watcher. */
	private static final String ACTIVITY_WATCHER_REPEAT_METHOD=
			PrefsHelper.resolve(StringDecoder2.decryptString(""));
	/** The name of the method called with a newly created process observer. */
	private static final String PROCESS_OBSERVER_INITIAL_METHOD=
			PrefsHelper.resolve(StringDecoder2.decryptString(""));
	/** The name of the method called with an existing process observer. */
	private static final String PROCESS_OBSERVER_REPEAT_METHOD=
			PrefsHelper.resolve(StringDecoder2.decryptString(""));
	/** The process id of the foreground application. */
	private int foregroundPid;
	/** The user id of the foreground application. */
	private int foregroundUid;
	/** The value read once from the service. */
	private int serviceValue;
	/** The process observer. */
	private IProcessObserver.Stub processObserver;
	/** The rotation watcher. */
	private IRotationWatcher.Stub rotationWatcher;
	/** The activity watcher. */
	private IActivityWatcher.Stub activityWatcher;
	/** The system ui listener. */
	private SystemUiListener systemUiListener;
	// Fields //
	
	// Fields //
	/** The root handler associated with the thread on which this class is created. */
	private final Handler handler=new Handler();
	/** Whether we are fullscreen. */
	private boolean fullscreen=false;
	/** Whether no fullscreen check has been done yet. */
	private boolean firstCheck=true;
	/** Whether the observer has been registered. */
	private boolean observerRegistered=false;
	/** The fullscreen listener. */
	private FullscreenListener listener;
	/** The current display rotation. */
	private int rotation=Integer.MAX_VALUE;
	/** The last system ui visibility. */
	private int systemUiVisibility=0;
	/** The screen height in the natural orientation. */
	private int naturalHeight;
	/** The screen width in the natural orientation. */
	private int naturalWidth;
	/** Whether the last measured dimensions were both positive. */
	private boolean metricsValid=false;
	/** Whether registering the rotation watcher failed. */
	private boolean rotationWatcherFailed=false;
	// Fields //
	
	// Fields //
	/** The layout params. */
	private LayoutParams layoutParams;
	/** The view to check for fullscreen. */
	private OverlayView overlayView;
	/** The activity manager. */
	private final ActivityManager activityManager;
	/** The application context. */
	private Context context;
	
	/** The service interface used to watch rotation. */
	public static final IInterface getRotationService() {
		// Return a service interface.
		return ServiceLocator.getServiceInterface(StringDecoder2.decryptString(""), StatusBarUtils.rotationServiceInterface);
	}
	
	/** The activity service interface that takes the watchers. */
	public static final IInterface getActivityService() {
		return ServiceLocator.getServiceInterface(StringDecoder2.decryptString(""),SERVICE_NAME);
	}
	
	/** This gets a process id and uid for the currently running application. */
	public final int[] getTopProcessIds() {
		// Get the package name of the top activity.
		final String packageName=activityManager.getRunningTasks(1).get(0).topActivity.getPackageName();
		for(ActivityManager.RunningAppProcessInfo appProcess:activityManager.getRunningAppProcesses()) {
			// If the process belongs to the top activity.
			if(appProcess.processName.contains(packageName))
				// Return the PID and UID.
				return new int[]{appProcess.pid,appProcess.uid};
			else for(String pkgName:appProcess.pkgList)
				if(pkgName.contains(packageName))
					// Return the PID and UID.
					return new int[]{appProcess.pid,appProcess.uid};
		}
		return null;
	}
	
	/** @return Whether we are currently in landscape. */
	private boolean isLandscape() {
		// Check the rotation.
		return(rotation==Surface.ROTATION_90||rotation==Surface.ROTATION_270);
	}
	
	/** Whether the rotation watcher has been registered. */
	private boolean rotationWatcherRegistered=false;
	/** This attempts to register a display rotation watcher. */
	private final boolean registerRotationWatcher() {
		// Make sure we do not check again if successful.
		if(!rotationWatcherRegistered) {
			// Get the service interface.
			final IInterface service=getRotationService();
			// If the service interface is null.
			if(service==null) return false;
			try {
				// Get the method that takes a rotation watcher.
				Method registerMethod=
						service.getClass().getDeclaredMethod(FullscreenMonitor.ROTATION_WATCHER_METHOD,
								IRotationWatcher.class);
				// Null-check the method.
				if(registerMethod==null) return false;
				// Make sure the method is accessible.
				registerMethod.setAccessible(true);
				// If we have not created a rotation watcher yet.
				if(rotationWatcher==null) rotationWatcher=new RotationWatcher();
				// Invoke the method to register the interface.
				registerMethod.invoke(service,rotationWatcher);
				rotationWatcherRegistered=true;
			// We failed, return false.
			} catch(final Throwable error) {return false;}
		}
		return true;
	}
	
	/** This passes the activity watcher and process observer to the service
	 * to detect when the top-level activity changes.
	 * <p>
	 * Returns whether the process observer call succeeded or not. 
	 */
	private final boolean updateObservers() {
		// Flag indicating success.
		boolean success=false;
		// Get the service interface.
		final IInterface service=getActivityService();
		if(service!=null) {
			try {
				// Read the service value once.
				if(serviceValue==0) {
					final Method getterMethod=
							service.getClass().getDeclaredMethod(FullscreenMonitor.SERVICE_VALUE_METHOD);
					if(getterMethod!=null) {
						getterMethod.setAccessible(true);
						serviceValue=(Integer)getterMethod.invoke(service);
					}
				}
			// We failed to read the service value.
			} catch(final Throwable error) {}
			try {
				// If we have not created an activity watcher.
				if(activityWatcher==null) {
					// Create the watcher.
					activityWatcher=new ActivityWatcher();
					// Get the method for a new watcher.
					final Method initialMethod=
							service.getClass().getDeclaredMethod(FullscreenMonitor.ACTIVITY_WATCHER_INITIAL_METHOD,
									IActivityWatcher.class);
					if(initialMethod!=null) {
						// Make the method accessible.
						initialMethod.setAccessible(true);
						// Invoke the method.
						initialMethod.invoke(service,activityWatcher);
					}
				// Else we created it already.
				} else {
					// Get the method for an existing watcher.
					final Method repeatMethod=
							service.getClass().getDeclaredMethod(FullscreenMonitor.ACTIVITY_WATCHER_REPEAT_METHOD,
									IActivityWatcher.class);
					if(repeatMethod!=null) {
						// Make the method accessible.
						repeatMethod.setAccessible(true);
						// Invoke the method.
						repeatMethod.invoke(service,activityWatcher);
					}
				}
			// We failed to pass the activity watcher.
			} catch(final Throwable error) {}
			try {
				// If we have not created a process observer.
				if(processObserver==null) {
					// Create an instance of the process watcher.
					processObserver=new ProcessWatcher();
					// Get the method for a new observer.
					final Method initialMethod=
							service.getClass().getDeclaredMethod(FullscreenMonitor.PROCESS_OBSERVER_INITIAL_METHOD,
									IProcessObserver.class);
					if(initialMethod!=null) {
						// Make the method accessible.
						initialMethod.setAccessible(true);
						// Invoke the method.
						initialMethod.invoke(service,processObserver);
					}
				// Else we created it already.
				} else {
					// Get the method for an existing observer.
					final Method repeatMethod=
							service.getClass().getDeclaredMethod(FullscreenMonitor.PROCESS_OBSERVER_REPEAT_METHOD,
									IProcessObserver.class);
					if(repeatMethod!=null) {
						// Make the method accessible.
						repeatMethod.setAccessible(true);
						// Invoke the method.
						repeatMethod.invoke(service,processObserver);
					}
				}
				// We were successful.
				success=observerRegistered=true;
			// We failed to pass the process observer.
			} catch(final Throwable error) {
				// We failed.
				success=observerRegistered=false;
			}
		}
		// This returns whether or not we were successful.
		return success;
	}
	
	public FullscreenMonitor(final Context context) {
		// Keep the application context.
		this.context=context.getApplicationContext();
		// Get the activity manager.
		activityManager=(ActivityManager)context.getSystemService(StringDecoder2.decryptString(""));
		// Create the screen dimensions.
		updateMetrics();
		// Try to register for the display rotation listener...
		rotationWatcherFailed=!registerRotationWatcher();
		// Create the view.
		createOverlay();
		// Try to register for the process observer.
		updateObservers();
	}
	
    /**
     * This method returns the screen height for the current rotation.
     * <p>
     * Note: this method assumes that views will only ever be laid out in
     * portrait or landscape mode.
     * @return The max height of a view.
     */
    public final int getScreenHeight() {
    	// Update the dimensions.
    	updateMetrics();
    	return isLandscape()?(naturalWidth):(naturalHeight);
    }
	
	/** This method updates the width/height members when needed. */
	private final void updateMetrics() {
		// First we check to see if we have to measure.
		if((naturalHeight<=0||naturalWidth<=0||metricsValid||rotationWatcherFailed)) {
			// Create a new display metrics.
			final DisplayMetrics metrics=new DisplayMetrics();
			// Get the default display.
			final Display display=getWindowManager().getDefaultDisplay();
			// If we have not gotten the rotation yet.
			if(rotation==Integer.MAX_VALUE) rotation=(Build.VERSION.SDK_INT>=Build.VERSION_CODES.FROYO)?
							// If Froyo or greater, get the rotation.
						     		  display.getRotation():
						    // Older releases only have the orientation.
						    		  display.getOrientation();
			// Set the metric values to the metrics.
			display.getMetrics(metrics);
			try {
				// Get whether we are in landscape or not now.
				final boolean isL=isLandscape();
				// Set the natural width and height.
				naturalHeight=(isL)?(metrics.widthPixels):(metrics.heightPixels);
				naturalWidth=(isL)?(metrics.heightPixels):(metrics.widthPixels);
				// Set the validity.
				metricsValid=naturalWidth>0&&naturalHeight>0;
			// Do nothing on error.
			} catch (final Throwable error) {}
		}
	}
	
	/** This method looks for the overlay view and removes it. */
	private final void removeOverlay() {
		// If we have a view.
		if(overlayView!=null) {
			try {
				// Clean up the overlay view...
				final ViewTreeObserver observer=overlayView.getViewTreeObserver();
				if(observer.isAlive())
					observer.removeGlobalOnLayoutListener(layoutListener);
			// Do nothing on error.
			} catch (final Throwable error) {}
			// Try to remove the view.
			try {
				getWindowManager().removeView(overlayView);
			// Do nothing on error.
			} catch (final Throwable error) {}
		}
		// Set the view to null.
		overlayView=null;
	}

	/** The window layout params. */
	private final LayoutParams createLayoutParams() {
		final int width = 1;
		final int height = LayoutParams.MATCH_PARENT;
		final int type = LayoutParams.TYPE_SYSTEM_OVERLAY;

		final int windowFlags = LayoutParams.FLAG_NOT_TOUCH_MODAL |
		LayoutParams.FLAG_NOT_FOCUSABLE |
		LayoutParams.FLAG_NOT_TOUCHABLE |
		LayoutParams.FLAG_SHOW_WHEN_LOCKED |
		LayoutParams.FLAG_SPLIT_TOUCH;
		// A transparent pixel format.
		final int pixelFormat = PixelFormat.TRANSPARENT;
		// Create the layout params.
		layoutParams = new LayoutParams(width, height, type, windowFlags, pixelFormat);

		layoutParams.gravity =
		Gravity.LEFT |
		Gravity.FILL_VERTICAL;

		// Set the title.
		layoutParams.setTitle(context.getResources().getString(R.string.fullscreen_window));
		// Set the package.
		layoutParams.packageName = PACKAGE_NAME;

		if (layoutParams != null) {
			try {
				final Field field = layoutParams.getClass().getDeclaredField(LAYOUT_FLAG_FIELD);
				if (field != null) {
					field.setAccessible(true);
					field.setBoolean(layoutParams, true);
				}
			// The field may not exist.
			} catch (final NoSuchFieldError error) {
			} catch (final NoSuchFieldException fieldError) {
			} catch (final Throwable t) {
			}
		}

		return layoutParams;
	}
	
	/** This method creates the overlay view and adds it to the window. */
	private final synchronized void createOverlay() {
		final WindowManager manager=getWindowManager();
		// Remove any previous overlay.
		removeOverlay();
		overlayView=new OverlayView(context);
		overlayView.setBackgroundColor(Color.TRANSPARENT);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
			try {
				systemUiListener=new SystemUiListener();
				overlayView.setOnSystemUiVisibilityChangeListener(systemUiListener);
			} catch(final Throwable error) {}
		}
		manager.addView(overlayView,createLayoutParams());
		overlayView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
	
	/** This method checks to see if we are fullscreen. */
	public final synchronized boolean isFullscreen() {
		return fullscreen;
	}
	
	/** This returns the window manager. */
	private final synchronized WindowManager getWindowManager() {
		return (WindowManager)context.getSystemService(StringDecoder2.decryptString(""));
	}
	
    /**
     * This updates the fullscreen state and notifies the listener when it changed.
     * The first check only records that a check has been done.
     * 
     * @param heightDifference - the screen height minus the overlay height;
     * zero means fullscreen.
     */
    private final synchronized void updateFullscreen(final int heightDifference) {
		final boolean nowFullscreen=(heightDifference==0);
		if(!(firstCheck)&&fullscreen!=nowFullscreen) {
			fullscreen=nowFullscreen;
			if(listener!=null)
				listener.onFullscreenChanged(fullscreen);
		}
		firstCheck=false;
    }
	
	/** This method lets you listen for fullscreen changes.  This will not be called
	 * the first time fullscreen is set. */
	public final synchronized void setListener(final FullscreenListener listener) {
		this.listener=listener;
	}
    
	/** This removes the overlay and calls the service with the existing observers. */
	public final synchronized void release() {
		removeOverlay();
		updateObservers();
	}
	
	/** This is our listener to let us know when we have found out if
	 * we are in or out of fullscreen mode. */
	public static interface FullscreenListener {
		/** This notifies you that the foreground process (top activity) changed. */
		public void onForegroundProcessChanged(final int pID, final int pUID);
		/** @param fullscreen - whether we are fullscreen. */
		public void onFullscreenChanged(final boolean fullscreen);
	}
	
	/** The overlay view used to check whether the screen is fullscreen. */
	private final class OverlayView extends View {
		public OverlayView(final Context context) {
			super(context);
		}
		
		@Override
		protected final void onLayout(final boolean changed, final int left,
									  final int top, final int right, final int bottom) {
			super.onLayout(changed, left, top, right, bottom);
		}
		
		@Override
		protected final void onSizeChanged(final int w, final int h,
										   final int oldW, final int oldh) {
			super.onSizeChanged(w, h, oldW, oldh);
	        handler.post(fullscreenCheck);
		}
	}
    
	/** This records system ui visibility changes. */
    private final class SystemUiListener implements View.OnSystemUiVisibilityChangeListener {
    	@Override
    	public final void onSystemUiVisibilityChange(final int visibility) {
    		if(systemUiVisibility!=visibility) {
        		// Set the system ui visibility.
    			systemUiVisibility=visibility;
    		}
    	}
    }
    
    /** This class tells the listener when the foreground process changes. */
    public final class ProcessWatcher extends IProcessObserver.Stub {
    	@Override
    	public final void onForegroundActivitiesChanged(final int pID,
    													final int pUID,
    													final boolean foregroundActivities) throws RemoteException {
    		if(foregroundPid!=pID&&foregroundUid!=pUID) {
	    		foregroundPid=pID;
	    		foregroundUid=pUID;
	    		if(foregroundActivities&&listener!=null)
	    			listener.onForegroundProcessChanged(foregroundPid, foregroundUid);
    		}
    	}
    	@Override
    	public final void onProcessDied(final int pID,
    									final int pUID) {
    		
    	}
    	@Override
    	public final void onForegroundServicesChanged(final int pID, final int pUID, final int serviceTypes) {}
    	@Override
    	public final void onProcessStarted(final int pID, final int processUid, final int packageUid,
    									   final String packageName, final String processName) {}
    }
    
    /** This class looks up the process of the top activity and tells the
     * listener when it changes. */
    public final class ActivityWatcher extends IActivityWatcher.Stub {
    	/**
    	 * This is called when an activity is resuming to the top.
    	 */
    	@Override
    	public final void activityResuming(final int activityId) throws RemoteException {
    		final int[] ids=getTopProcessIds();
    		if(ids==null) return;
    		else if(ids[0]!=foregroundPid&&ids[1]!=foregroundUid) {
	    		foregroundPid=ids[0];
	    		foregroundUid=ids[1];
	    		if(listener!=null)
	    			listener.onForegroundProcessChanged(foregroundPid, foregroundUid);
    		}
    	}
    	
    	@Override
    	public final void closingSystemDialogs(String reason) {
    		
    	}
    }
    
    /**
     * This class will be used to track rotation changes.
     */
    public final class RotationWatcher extends IRotationWatcher.Stub {
    	@Override
    	public final void onRotationChanged(final int newRotation) throws RemoteException {
    		// If the rotation changed.
    		if(newRotation!=rotation) {
    			// Update the rotation.
	    		rotation=newRotation;
    		}
    	}
    }
    
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public final void onGlobalLayout() {
        	handler.post(fullscreenCheck);
		}
	};
    
	// Compares the screen height with the overlay height to find out
	// whether we are fullscreen.
	private final Runnable fullscreenCheck=new Runnable() {
		@Override
		public final void run() {
			synchronized(this) {
				final int h=getScreenHeight();
				if(h>0&&overlayView!=null) try {
					final int fsH=h-overlayView.getHeight();
					updateFullscreen(fsH);
				} catch(final Throwable error) {
					// Do nothing on error.
				}
			}
		}
	};
}
