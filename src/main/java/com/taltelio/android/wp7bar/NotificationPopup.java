/*
 * Shows incoming notifications one at a time in a full-width overlay window at the top of the
 * screen, with the notification's icon and text. enqueueNotification filters entries and posts
 * them to a private Handler. The handler either holds an entry until the screen turns on, or
 * queues it and shows the head when nothing is on screen. showNextNotification fills the reused
 * swipeable view, attaches the window, may wake the screen and schedules a dismiss. That dismiss,
 * a tap or a swipe then shows the next entry or removes the window. The manager is soft-referenced
 * and checked before any work.
 */
package com.taltelio.android.wp7bar;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IInterface;
import android.os.Message;
import android.os.PowerManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.android.internal.statusbar2.StatusBarIcon;
import com.android.systemui.statusbar.StatusBarIconView;
import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.statusbar.StatusBarView;
import com.taltelio.android.wp7ui.widget.WPTextView;
import com.taltelio.android.wp7bar.util.PrefsHelper;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.util.LinkedList;

public final class NotificationPopup {

	public static final String simpleName = NotificationPopup.class.getSimpleName();
	/**
	 * Assigned to the overlay window's LayoutParams.packageName; the simple name above tags the
	 * keyguard lock taken on a tap.
	 */
	public static final String packageName = NotificationPopup.class.getPackage().getName();
	
	// Packages whose notifications are never shown.
	public static final String[] excludedPackages = {
		PrefsHelper.decode(ServiceForegroundCompat.decryptString("")),
		PrefsHelper.decode(ServiceForegroundCompat.decryptString("")),
		PrefsHelper.decode(ServiceForegroundCompat.decryptString("")),
		PrefsHelper.decode(ServiceForegroundCompat.decryptString("")),
		PrefsHelper.decode(ServiceForegroundCompat.decryptString("")),
		PrefsHelper.decode(ServiceForegroundCompat.decryptString("")),
		PrefsHelper.decode(ServiceForegroundCompat.decryptString(""))
    };
	public static final String SMS_ACTION = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
	public static final String lookupKeyD = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
	public static final String lookupKeyE = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
	public static final String lookupKeyF = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
	public static final String lookupKeyG = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
	public static final String lookupKeyH = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
	public static final String lookupKeyI = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
	public static final String lookupKeyJ = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
	
	/**
	 * One shared instance can serve any number of players because it stops and releases whichever
	 * player finished; a null player is ignored.
	 */
	private static final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
    	@Override
    	public final void onCompletion(final MediaPlayer mp) {
    		if(mp!=null) {
    			mp.stop();
    			mp.release();
    		}
    	}
    };
	
	/**
	 * Pairs a notification with the package name it came from; the tag is used as the icon's
	 * package and for the application-label lookup.
	 */
	public static final class NotificationEntry {
		public final String tag;
		public final Notification notification;
		
		public NotificationEntry(final Notification notification, final String tag) {
			this.tag = tag;
			this.notification = notification;
		}
	}
	
	/**
	 * FIFO of entries waiting for display; showNextNotification polls from the head, and the
	 * handler adds to the tail while holding this list's lock.
	 */
	private final LinkedList<NotificationEntry> pendingNotifications = new LinkedList<NotificationEntry>();
	
	private final WindowManager windowManager;
	/**
	 * Lets addView run only when the reused view is not yet in the window manager, and removeView
	 * only when it is.
	 */
	private boolean viewAttached = false;
	/**
	 * Built on the first display and reused afterwards; later displays only adjust its flags.
	 */
	private WindowManager.LayoutParams layoutParams;
	/**
	 * Base window flags; when wake-screen is enabled and permitted, turn-screen-on and
	 * keep-screen-on are OR-ed onto this value.
	 */
	private final int windowFlags = 9175144;
	
	/**
	 * Last known screen state, refreshed from PowerManager before each decision and also set by
	 * onScreenStateChanged.
	 */
	private boolean screenOn;
	
	/**
	 * True while an entry is on screen; entries arriving meanwhile only join the queue.
	 */
	private boolean isShowing = false;
	
	private SwipeLayout notificationView;
	
	private SoftReference<StatusBarManager> managerRef;
	/**
	 * Set when a tap disables the keyguard before Honeycomb; onScreenStateChanged re-enables it
	 * when the screen turns off.
	 */
	private KeyguardManager.KeyguardLock keyguardLock;
	/**
	 * Listener of the entry now on screen; a swipe mapped to function 2 reuses its content intent.
	 */
	private NotificationClickListener clickListener;
	
	/**
	 * If the PowerManager lookup throws, screenOn keeps its default of false until
	 * enqueueNotification refreshes it.
	 */
	public NotificationPopup(final StatusBarManager manager) {	
		super();
		this.managerRef = new SoftReference<StatusBarManager>(manager);
		this.windowManager = (WindowManager) manager.getContext().getSystemService(
    			ServiceForegroundCompat.decryptString(""));
		try {
	        final PowerManager powerMan = (PowerManager)manager.getContext().getSystemService(
	        		ServiceForegroundCompat.decryptString(""));
	        this.screenOn = powerMan.isScreenOn();
		}
		catch(Throwable t) {
			/* Do nothing upon failure. */
		}
	}
	
	private final PopupHandler handler = new PopupHandler();
	/**
	 * Created on the thread that constructs the popup, so show, defer and dismiss all run on that
	 * thread's looper one after another.
	 */
	private final class PopupHandler extends Handler {
		@Override
		public final void handleMessage(final Message msg) {
			// The upper 16 bits of what select the action.
			switch(msg.what & 0xFFFF0000) {
				// Screen off without wake-screen: the entry is only stored, and
				// onScreenStateChanged shows it once the screen turns on.
				case 196608:
					final NotificationEntry message = (NotificationEntry) msg.obj;
					synchronized (NotificationPopup.this.pendingNotifications) {
						// Saved to be shown once the screen turns on.
						NotificationPopup.this.pendingNotifications.add(message);
					}
					break;
				// Normal path: queue the entry and start display only when nothing is on screen,
				// so entries appear strictly one after another.
				case 131072:
					final NotificationEntry message2 = (NotificationEntry) msg.obj;
					synchronized (NotificationPopup.this.pendingNotifications) {
						NotificationPopup.this.pendingNotifications.add(message2);
						if(!NotificationPopup.this.isShowing) {
							NotificationPopup.this.showNextNotification();
						}
					}
					break;
				// Dismiss, sent after the timeout or by dismissNow: advance to the next entry, or
				// remove the window when the queue is empty.
				case 65536:
					NotificationPopup.this.isShowing = false;
					if(NotificationPopup.this.pendingNotifications.size() <= 0) {
						NotificationPopup.this.hideView();
					}
					else {
						NotificationPopup.this.showNextNotification();
					}
					break;
			}
		}
	}

	/**
	 * Enqueues a notification for display to the user.
	 * @param notification The Notification object.
	 * @param pkg The package name.
	 */
	public final void enqueueNotification(final Notification notification, final String pkg) {
		// Nothing happens once the manager has been collected.
		if(this.managerRef != null && this.managerRef.get() != null) {
			final Context c = this.managerRef.get().getContext();
			// Ongoing and no-clear notifications are dropped, so persistent status notifications
			// never pop up.
			if((notification.flags & Notification.FLAG_NO_CLEAR)!=0 ||
	    			(notification.flags & Notification.FLAG_ONGOING_EVENT)!=0)
				return;
			for(final String pkgName : excludedPackages)
				if(pkgName.equals(pkg))
					return;
			final PowerManager powerMan = (PowerManager) c.getSystemService(
					ServiceForegroundCompat.decryptString(""));
			final AppSettings settings = this.managerRef.get().getSettings();
			// The bar margin setting acts as the display time in seconds; a negative value turns
			// popups off, while zero still shows them with no automatic dismiss.
			final int notificationTimeout = settings.getBarMargin();
			if(notificationTimeout>=0) {
				int what = 131072;
				this.screenOn = powerMan.isScreenOn(); // update incase of any failure.
				// Example: screen off with wake-screen disabled gives 196608, so the entry waits;
				// with wake-screen enabled it stays 131072 and shows at once.
				if(!this.screenOn && !settings.isWakeScreenEnabled())
					what = 196608;
				synchronized (this) {
					final Message message = this.handler.obtainMessage(
							what, 0, 0, new NotificationEntry(notification, pkg));
					message.sendToTarget();
				}
			}
		}
	}
	
	/**
	 * Drops every queued entry and cancels pending show and dismiss messages before hiding, so a
	 * later timeout cannot act on the emptied queue.
	 */
	public final void clearAll() {
		if(this.managerRef != null && this.managerRef.get() != null) {
			synchronized (this.pendingNotifications) {
				this.pendingNotifications.clear();
			}
			this.handler.removeMessages(131072);
			this.handler.removeMessages(65536);
			// hideView already detaches the window when attached; the removal below only runs if
			// the view is still marked attached.
			this.hideView();
			this.managerRef.get().getContext();
			try {
				if(this.viewAttached) {
					this.windowManager.removeView(this.notificationView);
				}
				this.viewAttached = false;
			}
			catch(Throwable t) {
				/* Do nothing upon failure. */
			}
		}
	}
	
	/**
	 * Tells the manager's handler with arg1 set to 4, then detaches the overlay only when
	 * attached; isShowing is cleared so the next entry can be shown.
	 */
	private final void hideView() {
		if(this.managerRef != null && this.managerRef.get() != null) {
			final Handler handler = this.managerRef.get().getHandler();
			this.managerRef.get().getContext();
			this.managerRef.get().getSettings();
			
			final Message msg = Message.obtain();
			msg.arg1 = 4;
			handler.sendMessage(msg);
			
			try {
				if(this.viewAttached) {
					this.windowManager.removeView(this.notificationView);
				}
				this.viewAttached = false;
			}
			catch(Throwable t) {
				/* Do nothing upon failure. */
			}
			this.isShowing = false;
		}
	}
	
	/* Only to be used when the next notification is to be displayed. */
	private final void showNextNotification() {
		// Takes one entry from the head; an empty queue or a collected manager ends the call
		// without setting isShowing.
		synchronized (this) {
			final NotificationEntry nextEntry = this.pendingNotifications.poll();
			if(nextEntry == null || this.managerRef == null || this.managerRef.get() == null)
				return;
			final Handler handler = this.managerRef.get().getHandler();
			final Context c = this.managerRef.get().getContext();
			final AppSettings settings = this.managerRef.get().getSettings();
			this.isShowing = true;
			
			// Created once and reused for every later entry, which also keeps the swipe listener
			// registered only once.
			if(this.notificationView == null) {
				this.notificationView = new SwipeLayout(c);
				this.notificationView.addListener(this.viewCallback);
			}
			
			this.notificationView.setPadding(0, 0, 0, 0);
			
			final int backgroundColor = settings.getBackgroundColor();
			this.notificationView.setBackgroundColor(backgroundColor);
			
			this.notificationView.setHapticFeedbackEnabled(true);
			
			// A new click listener per entry binds the tap to this entry's content intent.
			this.notificationView.setOnClickListener((this.clickListener = new NotificationClickListener(this,
					nextEntry.notification.contentIntent)));
	        
	        final StatusBarIconView iconView = new StatusBarIconView(c,
	        		ServiceForegroundCompat.decryptString(""), nextEntry.notification);
	        iconView.setPadding(8, 0, 12, 0);
	        iconView.set(new StatusBarIcon(
	        		nextEntry.tag, nextEntry.notification.icon,
	        		nextEntry.notification.iconLevel, nextEntry.notification.number));
	        
	        iconView.setHapticFeedbackEnabled(false);
	        boolean addNow = false;
	        // Ticker text is preferred; without it the application label of the source package is
	        // used, and if that package cannot be resolved the package name itself is shown.
	        String tickerText = ServiceForegroundCompat.decryptString("");
			if(nextEntry.notification.tickerText != null) {
				try {
					tickerText = nextEntry.notification.tickerText.toString();
				} catch (ClassCastException e) {/* Do nothing */}
			}
			// If we couldn't a ticker text use instead the package' application label.
			else {
				ApplicationInfo appInfo = null;
			    try {
			    	final PackageManager pManager = c.getPackageManager();
			        appInfo = pManager.getApplicationInfo(nextEntry.tag, 0);
			        if(appInfo != null)
			        	tickerText = pManager!=null ? pManager.getApplicationLabel(appInfo).toString() : tickerText;
			    }
			    catch(PackageManager.NameNotFoundException t) { /* Do nothing upon failure. */ }
			    catch(Throwable t) { /* Do nothing upon failure. */ }
			    if(appInfo==null)
			    	tickerText = nextEntry.tag;
			}
	        // Looked up by id so the text view is created and added only on the first display;
	        // later entries just change its text and colours.
	        WPTextView tempText = (WPTextView) this.notificationView.findViewById(R.id.root);
			if(tempText == null) {
				addNow = true;
				tempText = new WPTextView(c);
			}
	        final LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
	        		ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.FILL_PARENT);
	        textParams.gravity = Gravity.CENTER_VERTICAL;
	       	tempText.setText(tickerText);
	       	tempText.setId(R.id.root);
	        // Default text colour contrasts with the background, black on white and white on any
	        // other colour; a non-zero text-colour setting overrides both.
	        if(backgroundColor!=Color.WHITE)
	        	tempText.setTextColor(Color.WHITE);
	        else
	        	tempText.setTextColor(Color.BLACK);
	        if(settings.getTextColor()!=0)
	        	tempText.setTextColor(settings.getTextColor());
			tempText.setPadding(0, 4, 0, 0);
	        tempText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	        tempText.setHapticFeedbackEnabled(false);
	        
			/* Just in case for any reason the notification hasn't been removed. */
			for(int i=0, childCount = this.notificationView.getChildCount();i<childCount;i++) {
				final View view = this.notificationView.getChildAt(i);
				if(view instanceof StatusBarIconView)
					this.notificationView.removeView(view);
			}
	        
			this.notificationView.addView(iconView, 0);
		    if(addNow)
				this.notificationView.addView(tempText, textParams);
	        
			try {
				WindowManager.LayoutParams layoutParams = null;
				if (this.managerRef != null && this.managerRef.get() != null) {
					this.managerRef.get().getHandler();
					
					final Context privateContext = this.managerRef.get().getContext();
					final AppSettings currentSettings = this.managerRef.get().getSettings();
					// On reuse, if wake-screen is enabled and permitted, the flags are reset to
					// the base value plus the two screen flags; otherwise the stored params are
					// used unchanged.
					if (this.layoutParams != null) {
						if(currentSettings.isWakeScreenEnabled()
									&& NotificationPopup.hasRequiredPermission(privateContext)) {
							this.layoutParams.flags = this.windowFlags;
							this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
							this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						}
						layoutParams = this.layoutParams;
					}
					else {
						// First display: height comes from the status-bar-height setting, with a
						// fallback for zero or less; e.g. a setting of 0 uses
						// StatusBarView.computeStatusBarHeight.
						final int ourHeight;
						final int netHeight = currentSettings.getStatusBarHeight();
						if(netHeight<=0)
							ourHeight = StatusBarView.computeStatusBarHeight(privateContext);
						else
							ourHeight = netHeight;
						if(this.layoutParams == null) {
							this.layoutParams = new WindowManager.LayoutParams(
									ViewGroup.LayoutParams.FILL_PARENT,
									ourHeight,
									WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
									this.windowFlags,
									PixelFormat.TRANSLUCENT);
						}
						if (currentSettings.isWakeScreenEnabled()
								&& NotificationPopup.hasRequiredPermission(privateContext)) {
							this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
							this.layoutParams.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
						}
						this.layoutParams.gravity = Gravity.FILL_HORIZONTAL | Gravity.TOP;
						final String internalTitle = privateContext.getResources().getString(R.string.notification_window_title);
						this.layoutParams.setTitle(internalTitle);
						this.layoutParams.packageName = NotificationPopup.packageName;
						// A value of -1 from the manager leaves the window's default animations in
						// place.
						if(StatusBarManager.getWindowAnimations()!=-1)
							this.layoutParams.windowAnimations = StatusBarManager.getWindowAnimations();
						layoutParams = this.layoutParams;
					}
				}
			 
				layoutParams.alpha = 1.0f;
				/* Add the notification to the layout. */
				if(!this.viewAttached)
					this.windowManager.addView(this.notificationView, layoutParams);
				this.viewAttached = true;
			}
			catch(Throwable t) {/* Do nothing upon failure. */}
			
			// Notifies the manager's handler with arg1 set to 3 once the popup has been placed.
			final Message showMessage = Message.obtain();
			showMessage.arg1 = 3;
			handler.sendMessage(showMessage);
			
			if(settings.isWakeScreenEnabled()) {
				if (this.managerRef != null && this.managerRef.get() != null) {
					final Context privateContext = this.managerRef.get().getContext();
					final AppSettings currentSettings = this.managerRef.get().getSettings();
					try {
						final PowerManager powerMan = (PowerManager) privateContext.getSystemService(
								ServiceForegroundCompat.decryptString(""));
						// The bar margin becomes the wake lock timeout in milliseconds; e.g. 5
						// gives 5000, while 0 or less takes the lock with no timeout.
						final int notificationTimeout = currentSettings.getBarMargin()*1000;
						this.screenOn = powerMan.isScreenOn(); // update incase of any failure.
						if (!this.screenOn) {
							final PowerManager.WakeLock wakeLock = powerMan
									.newWakeLock(PowerManager.FULL_WAKE_LOCK
											^ PowerManager.ACQUIRE_CAUSES_WAKEUP
											^ PowerManager.ON_AFTER_RELEASE,
											ServiceForegroundCompat.decryptString(""));
							/*
							 * Without a notification timeout, acquire the wake lock without a timeout too.
							 */
							if (notificationTimeout <= 0)
								wakeLock.acquire();
							else
								wakeLock.acquire(notificationTimeout);
							wakeLock.release();
						}
					}
					catch(Throwable t) { /* Do nothing upon failure. */ }
				}
			}
			
			// Schedules the dismiss message; a margin of 5 fires it after 5000 ms. A margin of 0
			// leaves the popup up until a tap, swipe, dismissNow or clearAll.
			final int notificationTimeout = settings.getBarMargin();
			if(notificationTimeout>0) {
				final int timeout = notificationTimeout*1000;
				synchronized (this) {
					final Message remove = this.handler.obtainMessage(65536,
							0, 0, null);
					this.handler.sendMessageDelayed(remove, timeout);
				}
			}
		}
	}
	
	/**
	 * Acts only on real changes. Turning off re-enables a keyguard disabled by a tap; turning on
	 * shows the next queued entry when none is showing, which is how deferred entries appear.
	 */
	public final void onScreenStateChanged(final boolean on) {
		if(on != this.screenOn) {
			this.screenOn = on;
			if(!this.screenOn && this.keyguardLock != null)
				this.keyguardLock.reenableKeyguard();
			if(!this.isShowing && this.screenOn)
				this.showNextNotification();
		}
	}
	
	/**
	 * Returns false both when the permission is denied and when the check itself throws.
	 */
	private static boolean hasRequiredPermission(Context context) {
		boolean hasPermission = false;
		try {
			final int hasPerm = context.checkPermission(
					ServiceForegroundCompat.decryptString(""), android.os.Process.myPid(), android.os.Process.myUid());
			if(hasPerm==PackageManager.PERMISSION_GRANTED)
				hasPermission = true;
		} catch (Throwable t) {/* Do nothing */}
	    return hasPermission;
	}
	
	/**
	 * Cancels the scheduled timeout and posts an immediate dismiss, so advancing to the next entry
	 * still happens on the handler.
	 */
	public final void dismissNow() {
		synchronized (this) {
			this.handler.removeMessages(65536);
			final Message remove = this.handler.obtainMessage(65536,
					0, 0, null);
			remove.sendToTarget();
		}
	}
	
	private static final String lookupMethodName = PrefsHelper.decode(ServiceForegroundCompat.decryptString(""));
	
	/**
     * Launch the notification's content intent.
     * @param intent The intent to launch; may be null.
     * @param view The view from which the intent came.
     */
    public static final void launchIntent(final NotificationPopup thisObject,
    		final PendingIntent intent, final View view) {
        if (intent != null) {
        	if(thisObject.managerRef!=null && thisObject.managerRef.get()!=null) {
        		thisObject.managerRef.get().getContext();
				if(thisObject.managerRef.get().getSettings().isVibrate()) {
					try {
						thisObject.notificationView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
								HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING
								| HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
					} catch (Throwable t) {/* Do nothing */}
				}
        	}
            // Example: a view at (0, 0) that is 480 wide and 38 high gives Rect(0, 0, 480, 38).
            final int[] pos = new int[2];
            view.getLocationOnScreen(pos);
            Intent overrideIntent = new Intent();
            overrideIntent.setSourceBounds(new Rect(pos[0], pos[1], pos[0] + view.getWidth(), pos[1] + view.getHeight()));
            try {
                intent.send(view.getContext(), 0, overrideIntent);
            } catch (PendingIntent.CanceledException e) {}
            
            if(thisObject.managerRef!=null && thisObject.managerRef.get()!=null) {
            	
            	final Context privateContext = thisObject.managerRef.get().getContext();
            	thisObject.managerRef.get().getSettings();
                if(NotificationPopup.hasRequiredPermission(privateContext)) {
                	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                		final KeyguardManager keyguardManager = (KeyguardManager) 
                				privateContext.getSystemService(ServiceForegroundCompat.decryptString(""));
        				if(keyguardManager!=null) {
        			        thisObject.keyguardLock = keyguardManager.newKeyguardLock(NotificationPopup.simpleName);
        			        thisObject.keyguardLock.disableKeyguard();
        			    }
                	}
                	else {
                		try {
        					final KeyguardManager kgMan = (KeyguardManager) privateContext.getSystemService(
        							ServiceForegroundCompat.decryptString(""));
        			    	if(kgMan!=null && kgMan.inKeyguardRestrictedInputMode()) {
        						final IInterface service = ServiceLocator.getServiceInterface(
        								ServiceForegroundCompat.decryptString(""),
        								FullscreenMonitor.SERVICE_NAME);
        			    		Method method = service.getClass().getDeclaredMethod(
        			    				NotificationPopup.lookupMethodName);
        						if(method!=null) {
        							method.setAccessible(true);
        							method.invoke(service);
        						}
        			    	}
                		}
                		catch(Throwable t) {/* Do nothing upon failure. */}
                	}
    			}
            }
        }
    }
	
    /**
     * Holds the popup through a soft reference, so a tap after the popup is collected does
     * nothing; a tap launches the intent and then dismisses the current entry.
     */
    private static final class NotificationClickListener implements View.OnClickListener {
        private final PendingIntent contentIntent;
        private final SoftReference<NotificationPopup> thisRef;

		@Override
        public final void onClick(final View v) {
            if(this.thisRef!=null && this.thisRef.get()!=null) {
            	final NotificationPopup thisObject = this.thisRef.get();
            	NotificationPopup.launchIntent(thisObject, this.contentIntent, v);
            	thisObject.dismissNow();
            }
        }
        
        NotificationClickListener(final NotificationPopup thisObject,
        		final PendingIntent contentIntent) {
        	this.contentIntent = contentIntent;
        	this.thisRef = new SoftReference<NotificationPopup>(thisObject);
        }
    }

    /**
     * A horizontal swipe picks its action from the mode setting, any other from the alignment
     * setting. Values 0, 2 and 4 all dismiss the current entry and advance the queue; 2 first
     * launches the content intent and 4 first calls StatusBarView.tryInvokeService. Other values
     * leave the popup in place.
     */
    private final SwipeLayout.SwipeListener viewCallback = new SwipeLayout.SwipeListener() {

		@Override
		public final void onStateChanged(boolean horizontalDirection) {
			if (NotificationPopup.this.managerRef != null && NotificationPopup.this.managerRef.get() != null) {
				final AppSettings settings = NotificationPopup.this.managerRef.get().getSettings();
				final Context c = NotificationPopup.this.managerRef.get().getContext();
				
				final int function;
				if(horizontalDirection)
					function = settings.getMode();
				else
					function = settings.getAlignment();
				switch(function) {
					case 0:
					case 2:
					case 4:
						if((function == 2)
								&& NotificationPopup.this.clickListener!=null
								&& NotificationPopup.this.notificationView != null) {
							NotificationPopup.launchIntent(NotificationPopup.this,
									NotificationPopup.this.clickListener.contentIntent, NotificationPopup.this.notificationView);
						}
						if(function == 4)
							StatusBarView.tryInvokeService(c);
						
						// Same advance step as the dismiss message, but run directly on the
						// calling thread.
						NotificationPopup.this.isShowing = false;
						if(NotificationPopup.this.pendingNotifications.size() <= 0) {
							NotificationPopup.this.hideView();
						}
						else {
							NotificationPopup.this.showNextNotification();
						}
						
						break;
				}
			}
		}
    };
}
