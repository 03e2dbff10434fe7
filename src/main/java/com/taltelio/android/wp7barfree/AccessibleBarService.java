/*
 * Runs an accessibility service that feeds every accessibility event, passed through
 * AccessibilityWatcher.copyParcelable, to a StatusBarController. The controller is built once by
 * initialize, from onCreate or the first connection, and torn down by release on unbind or
 * destroy. On connection the service registers for all event types with a feedback mask chosen by
 * platform level, then refreshes the controller. If settings report BarService running, initialize
 * stops it so the two do not both run the bar. Static helpers build and start the BarService
 * intent and set or clear a foreground notification for any Service.
 */
package com.taltelio.android.wp7barfree;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;
import android.view.accessibility.AccessibilityEvent;

import com.flurry.android.FlurryAgent;
import com.taltelio.android.wp7bar.AccessibilityWatcher;
import com.taltelio.android.wp7bar.AppSettings;
import com.taltelio.android.wp7bar.HomeActivity;
import com.taltelio.android.wp7bar.ServiceForegroundCompat;
import com.taltelio.android.wp7bar.StatusBarController;
import com.taltelio.android.wp7bar.StatusBarEventManager;
import com.taltelio.android.wp7bar.StatusBarManager;

import java.lang.reflect.Field;

public final class AccessibleBarService extends AccessibilityService {
	
	/* Application package name. */
	public static final String PACKAGE_NAME = 
			AccessibleBarService.class.getPackage().getName();
	
	/* This class's simple name. */
	public static final String SIMPLE_NAME = 
			AccessibleBarService.class.getSimpleName();
	
	/**
	 * The action is the package name plus the suffix from StringCipher.onCreate; showIntent below
	 * wraps it, and HIDE_ACTION is built the same way.
	 */
	public static final String SHOW_ACTION = 
			PACKAGE_NAME + 
			StringCipher.onCreate("");

	public static final String HIDE_ACTION = 
			PACKAGE_NAME + 
			StringCipher.onCreate("");

	public static final Intent showIntent =
			new Intent(SHOW_ACTION);

	public static final Intent hideIntent =
			new Intent(HIDE_ACTION);

	public static final IntentFilter statusBarFilter =
			new IntentFilter(StatusBarEventManager.resetAction);

	/**
	 * Set by initialize and nulled by release, so event and connection paths check it for null
	 * before use.
	 */
	private StatusBarController statusBarController;
	/**
	 * Makes initialize build the controller at most once, even though both onCreate and
	 * onServiceConnected call it.
	 */
	private boolean initialized = false;
	/**
	 * True from the end of setup in onServiceConnected until onUnbind, so the service info is set
	 * once per binding.
	 */
	private boolean connected;
	private boolean serviceConnected = false;
	private boolean interrupted = false;
	/**
	 * Makes release shut the controller down at most once across onUnbind and onDestroy.
	 */
	private boolean released = false;
	
	private static final String serviceKey =
			codec.PreferenceKeys.decodeString(
					StringCipher.onCreate(""));
	
	private static final String settingKey =
			codec.PreferenceKeys.decodeString(
					StringCipher.onCreate(""));

	private static final String reflectedFieldName =
			codec.PreferenceKeys.decodeString(
					StringCipher.onCreate(""));
	
	/**
	 * Computed once when the class loads and applied to the service info on each new connection.
	 */
	private static final int feedbackType;

	static {
		// FEEDBACK_ALL_MASK exists from Ice Cream Sandwich (API 14); older levels OR together the
		// five separate feedback flags instead.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			feedbackType = AccessibilityServiceInfo.FEEDBACK_ALL_MASK;
		} else {
			feedbackType = 
					AccessibilityServiceInfo.FEEDBACK_SPOKEN |
					AccessibilityServiceInfo.FEEDBACK_HAPTIC |
					AccessibilityServiceInfo.FEEDBACK_AUDIBLE |
					AccessibilityServiceInfo.FEEDBACK_VISUAL |
					AccessibilityServiceInfo.FEEDBACK_GENERIC;
		}
	}

	@Override
	public final void onAccessibilityEvent(final AccessibilityEvent event) {
		// The controller is handed the result of copyParcelable, not the instance the system
		// passed in.
		AccessibilityEvent ev =
				AccessibilityWatcher.copyParcelable(event);
		if (statusBarController != null) {
			statusBarController.onAccessibilityEvent(ev);
		}
	}

	@Override
	public final void onInterrupt() {
		interrupted = true;
	}

	@Override
	public final void onServiceConnected() {
		serviceConnected = true;
		// Setup runs only while not connected; onUnbind clears the flag, so a later connection
		// repeats it.
		if (!connected) {
			initialize();
			
			final AccessibilityServiceInfo info =
					new AccessibilityServiceInfo();
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				try {
					// The field name comes from reflectedFieldName; getDeclaredField throws rather
					// than returning null when it is absent, and every Throwable is swallowed, so
					// connection goes on without the field being set.
					Field f =
							AccessibilityServiceInfo.class.
								getDeclaredField(reflectedFieldName);
					if (f != null) {
						f.setAccessible(true);
						f.set(info, true);
					}
				} catch (Throwable t) {
					// Ignored.
				}
			}
	
			// Registers for every accessibility event type.
			info.eventTypes =
					AccessibilityEvent.TYPES_ALL_MASK;
	
			info.feedbackType = 
					feedbackType;
	
			this.setServiceInfo(info);

			// The controller can be null here if release already ran, since initialize will not
			// rebuild it once initialized is set.
			if (statusBarController != null) {
				statusBarController.refresh();
			}

			connected = true;
		}
	}

	@Override
	public final void onCreate() {
		super.onCreate();
		
		// Starts a Flurry session keyed by StatusBarManager.PREF_KEY_CARRIER; onDestroy ends it.
		FlurryAgent.onStartSession(this, StatusBarManager.PREF_KEY_CARRIER);
		
		initialize();
	}

	private final void initialize() {
		if (!initialized) {
			statusBarController = new StatusBarController(this);
			
			final AppSettings settings = statusBarController.getSettings();
			// A null settings object skips the stop; IllegalArgumentException and
			// SecurityException from stopService are ignored so initialization still completes.
			if (settings != null && settings.isBarServiceRunning()) {
				try {
					this.stopService(
							createBarServiceIntent(this));
				} catch (IllegalArgumentException e) {
				} catch (SecurityException e) {
				}
			}
			initialized = true;
		}
	}

	@Override
	public final boolean onUnbind(final Intent intent) {
		if (connected) {
			release();
			connected = false;
		}
		// Returning false means onRebind will not be called for later binds.
		return false;
	}

	private void release() {
		if (!released) {
			if (statusBarController != null) {
				statusBarController.shutdown();
				statusBarController = null;
			}
			released = true;
		}
	}

	@Override
	public final void onDestroy() {
		release();
		
		FlurryAgent.onEndSession(this);
		
		// Ends the whole process after the controller is released and the Flurry session is ended,
		// so any other component in the process stops with it.
		Process.killProcess(Process.myPid());
		super.onDestroy();
	}
	
	@Override
	public final int onStartCommand(final Intent intent, final int flags, final int startId) {
		// START_STICKY asks the system to recreate the service if it is killed after being
		// started.
		return START_STICKY;
	}

	public static final Intent createBarServiceIntent(Context context) {
		Intent i = new Intent();
		// The class name is the package name, the suffix from StringCipher.onCreate, and
		// BarService.SIMPLE_NAME.
		i.setClassName(
				context.getPackageName(), 
				context.getPackageName() + 
				StringCipher.onCreate("") +
				BarService.SIMPLE_NAME);
		// Adds a boolean extra set to true under a key from StringCipher.onCreate.
		i.putExtra(
				StringCipher.onCreate(""),
				true);
		return i;
	}

	public static final void enableAndStartBarService(Context context) {
		Intent i = createBarServiceIntent(context);
		try {
			// Enables the BarService component without killing the app; any failure is ignored so
			// the start below is still tried.
			context.getPackageManager().setComponentEnabledSetting(
					new ComponentName(
							context.getPackageName(), 
							context.getPackageName() + 
							StringCipher.onCreate("") +
							BarService.SIMPLE_NAME),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
		} catch (Throwable t) {
		}
		// Started through the application context rather than the given context.
		context.getApplicationContext().startService(i);
	}

	public static final void clearNotification(final Service s) {
		// Takes the NotificationManager by the service name from StringCipher.onCreate and passes
		// it to stopForegroundCompat.
		ServiceForegroundCompat.stopForegroundCompat(s,
				(NotificationManager)
				s.getSystemService(
						StringCipher.onCreate("")));
	}
	
	public static final void updateNotification(final Service s) {
		final AppSettings settings =
				AppSettings.getInstance(s.getApplicationContext());

		if (settings.isDarkTheme());
		
		final NotificationManager mNM =
				(NotificationManager) s.getSystemService(
				StringCipher.onCreate(""));
		
		// A light theme gets a bare notification with only FLAG_FOREGROUND_SERVICE; a dark theme
		// gets the icon, marquee text, timestamp and an ongoing flag.
		if (!settings.isDarkTheme()) {
			final Notification notification = new Notification();
			notification.flags = Notification.FLAG_FOREGROUND_SERVICE;
			ServiceForegroundCompat.startForegroundCompat(s,
					mNM,
					notification);
		} else {
			final CharSequence message =
					s.getText(R.string.notification_marquee);
			// Set the icon, scrolling text and timestamp
			final Notification notification = 
					new Notification(
							R.drawable.notification, 
							message,
							System.currentTimeMillis());
			
			notification.flags = 
					Notification.FLAG_FOREGROUND_SERVICE | Notification.FLAG_ONGOING_EVENT;
			
			// The PendingIntent to launch our activity if the user selects this notification
			final Intent intent = new Intent(s, HomeActivity.class);
			// Tapping the notification opens HomeActivity; request code and flags are both 0.
			final PendingIntent contentIntent =
					PendingIntent.getActivity(s, 0, intent, 0);
	
			// Set the info for the views
			// that show in the notification panel.
			notification.setLatestEventInfo(s, 
					s.getText(R.string.bar_service),
					message,
					contentIntent);
	
			ServiceForegroundCompat.startForegroundCompat(s,
					mNM,
					notification);
		}
	}
}
