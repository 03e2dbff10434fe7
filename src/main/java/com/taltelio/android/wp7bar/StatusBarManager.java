/*
 * Shows a replacement status bar, an optional battery bar, a touch-blocking cover and a
 * swipe-catching strip as system windows through WindowManager. It keeps these windows in step
 * with screen state, fullscreen changes, toast visibility, accessibility notifications and
 * broadcasts. Many visual changes are queued as Messages on StatusHandler, where arg1 picks the
 * action: 1 and 2 hide and show, 3 to 7 set the background, 10 sets the children colour, 11 sets
 * visibility and 12 toggles the strip. appliedHolder remembers the colours the handler last
 * applied so they can be restored. overrideHolder holds colours that another app requested through
 * WPReceiver, and it is dropped when the foreground process changes. The expected order is:
 * construct, attachViews to add windows and register receivers, then release to unregister and
 * remove them.
 */
package com.taltelio.android.wp7bar;

import static com.taltelio.android.wp7bar.StringDecoder.decryptString;
import static codec.PreferenceKeys.resolve;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IInterface;
import android.os.Message;
import android.os.Parcelable;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.accessibility.AccessibilityEvent;
import android.widget.FrameLayout;

import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7bar.AccessibilityWatcher.WatcherListener;
import com.taltelio.android.wp7bar.FullscreenExpandView.OnSwipeListener;
import com.taltelio.android.wp7bar.FullscreenMonitor.FullscreenListener;
import theme.Theme;
import com.taltelio.android.wp7ui.statusbar.BatteryMonitor;
import com.taltelio.android.wp7ui.statusbar.CarrierView;
import com.taltelio.android.wp7ui.statusbar.DataView;
import com.taltelio.android.wp7ui.statusbar.SignalStrengthMonitor;
import com.taltelio.android.wp7ui.statusbar.StatusBarView;
import com.taltelio.android.wp7ui.widget.WPDigitalClock;
import com.taltelio.android.wp7ui.widget.WPToast;
import com.taltelio.android.wp7ui.widget.WPToast.VisibilityListener;

import java.lang.ref.SoftReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Manages the {@link StatusBarView} and handles the appropiate logic.
 */
@SuppressWarnings("unused")
public final class StatusBarManager implements OnSwipeListener,
        WatcherListener, FullscreenListener, VisibilityListener {
    // Implements AccessibilityWatcher.WatcherListener.
    // Implements FullscreenMonitor.FullscreenListener.
    // Implements WPToast.VisibilityListener.

    public static final String TAG =
        StatusBarManager.class.getSimpleName();

    /**
     * Set as packageName on the strip, cover and status bar window params; the battery bar uses
     * context.getPackageName() instead.
     */
    public static final String PACKAGE_NAME =
        StatusBarManager.class.getPackage().getName();

    public static final String PREF_KEY_CARRIER =
        resolve(decryptString(""));

    /**
     * Added to screenFilter, so wpReceiver gets it. While no override is active and
     * isRightAligned() holds, a true EXTRA_BACKGROUND_FLAG hides the bars (message 1) and false
     * shows them (message 2).
     */
    public static final String ACTION_BACKGROUND_CHANGED =
        resolve(decryptString(""));
    public static final String EXTRA_BACKGROUND_FLAG =
        resolve(decryptString(""));

    /**
     * Actions handled by WPReceiver; it is registered in attachViews and unregistered in release.
     */
    private static final IntentFilter screenFilter;

    /**
     * Used only for the SmsMessageReceiver, which exists only when the constructor saw
     * isClickable().
     */
    private static IntentFilter smsFilter = new IntentFilter(NotificationPopup.SMS_ACTION);
    static {
        screenFilter = new IntentFilter(
                decryptString(""));
        screenFilter.addAction(
                decryptString(""));
        screenFilter.addAction(
                decryptString(""));
        // Background-change broadcasts share the same receiver as the other screen actions.
        screenFilter.addAction(ACTION_BACKGROUND_CHANGED);
        screenFilter.addAction(
                decryptString(""));
        
        smsFilter.addAction(
                decryptString(""));
        
        // High priority puts these receivers early in ordered-broadcast delivery, so WPReceiver's
        // result extras are set before lower-priority receivers run.
        screenFilter.setPriority(
                IntentFilter.SYSTEM_HIGH_PRIORITY);
        smsFilter.setPriority(
                IntentFilter.SYSTEM_HIGH_PRIORITY);
    }

    /**
     * Name and type looked up among system resources once at class load, to supply window
     * animations for the bar windows.
     */
    private static final String resourceName =
        resolve(decryptString(""));
    private static final String resourceType =
        resolve(decryptString(""));

    private static final int windowAnimationsResId;

    static {
        // -1 stays only if the lookup throws; a name with no match gives getIdentifier's 0
        // instead.
        int id = -1;

        try {
            id = Resources.getSystem().getIdentifier(
                    resourceName, resourceType, AccessibilityWatcher.SYSTEM_PACKAGE);
        } catch (Throwable t) {}

        windowAnimationsResId = id;
    }

    private static final String eventTypeFieldName =
        resolve(decryptString(""));

    /**
     * Starts at TYPE_NOTIFICATION_STATE_CHANGED and is replaced by the static field named
     * eventTypeFieldName when reflection can read it. onAccessibilityEvent compares event types
     * against this value.
     */
    public static final int NOTIFICATION_EVENT_TYPE;

    static {
        // Any reflection failure keeps this default, so the class always loads with a usable
        // value.
        int eventVal = AccessibilityEvent.TYPE_NOTIFICATION_STATE_CHANGED;

        try {
            final Field field = AccessibilityEvent.class.getDeclaredField(
                    eventTypeFieldName);

            if (field != null) {
                field.setAccessible(true);
                eventVal = (Integer) field.get(null);
            }
        } catch (Throwable t) {}

        NOTIFICATION_EVENT_TYPE = eventVal;
    }

    // Window flags shared by the status bar windows.
    private static int layoutFlags = 9208168;

    public static final String ACTION_SETTINGS_A =
        resolve(decryptString(""));
    public static final String ACTION_SETTINGS_B =
        resolve(decryptString(""));
    public static final String ACTION_SETTINGS_C =
        resolve(decryptString(""));

    static {
        getWindowManagerConstant(ACTION_SETTINGS_A);
    }

    /**
     * Records what StatusHandler last applied: setAccent stores the background colour and setColor
     * the children colour. refreshState replays them after an override ends. The constructor
     * arguments fill the major, minor and opacity slots that WPReceiver fills with real ids.
     */
    private final APIHolder appliedHolder =
        new APIHolder(0xFFFFFFFF, 0xFFFFFFFF, -1.0f);

    /**
     * One instance for the manager's lifetime, so release can unregister the same object that
     * attachViews registered.
     */
    private final WPReceiver wpReceiver = new WPReceiver();

    private final Context context;
    private final AppSettings settings;

    /**
     * Runs after a swipe. It lays the strip out again with plain createLayoutParams, which drops
     * the FORCE_NOT_FULLSCREEN and NOT_TOUCHABLE flags that onSwipe added. It then clears
     * fullscreenPending so onFullscreenChanged may add or remove the strip again.
     */
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public final void run() {
            WindowManager wm = (WindowManager)
                context.getSystemService(decryptString(""));

            // If the strip was removed in the meantime, fullscreenPending is left unchanged.
            if (wm == null || fullscreenView == null) return;

            wm.updateViewLayout(fullscreenView, createLayoutParams());
            fullscreenPending = false;
        }
    };

    /**
     * Created only by attachViews when isWideMode() is set; every later use checks it for null.
     */
    private CmBatteryBar batteryBar;

    /**
     * Null until attachViews, and set back to null by release; StatusHandler ignores all messages
     * while it is null.
     */
    private StatusBarView statusBarView;
    private final int[] carrierColors;

    /**
     * The no-argument Handler binds to the constructing thread's Looper, so the manager must be
     * built on a thread that has one. All queued view changes then run on that thread.
     */
    private final StatusHandler statusHandler = new StatusHandler();

    /**
     * Built once and reused by every later call, so display mode and logical size are read only
     * the first time.
     */
    private WindowManager.LayoutParams batteryBarParams;

    private TouchBlockerView touchBlocker;
    /**
     * touchBlockerAttached stops the cover from being added or removed twice. statusBarAttached
     * guards adding and removing the bar window. batteryBarDetached is set whenever the status bar
     * window is taken down, and reattachWithType refuses to run while it is true.
     */
    private boolean touchBlockerAttached =
        false, batteryBarDetached = false, statusBarAttached = false;

    /**
     * Created lazily on the first accessibility event, and reported back to this manager as its
     * WatcherListener.
     */
    private AccessibilityWatcher notificationListener;
    /**
     * The garbage collector may clear soft references. Every reader therefore calls get() and
     * skips the work when it returns null.
     */
    private SoftReference<NotificationPopup> notificationWatcher;
    private SoftReference<SmsMessageReceiver> smsReceiverRef;

    /**
     * Colours accepted from an external request, keyed by the requester's pid (major) and uid
     * (minor). Null means the settings colours apply.
     */
    private APIHolder overrideHolder;

    /**
     * The swipe strip, present only while a fullscreen app is in front and isCentered() is set.
     */
    private FullscreenExpandView fullscreenView;

    private FullscreenMonitor fullscreenMonitor;

    /**
     * screenOn is assumed true until PowerManager says otherwise. fullscreenPending is true from a
     * swipe until hideRunnable runs.
     */
    private boolean screenOn = true,
        fullscreenHidden = false, fullscreenPending = false;

    /**
     * Instantiates a new {@link StatusBarManager}.
     * 
     * @param context the {@link Context} this manager is running in.
     */
    public StatusBarManager(Context context) {
        this.context = context;
        // Settings come from the application context, so they do not hold the given context.
        this.settings = AppSettings.getInstance(
                context.getApplicationContext());

        // One colour per int key, in the order getIntKeys returns them; a key with no stored value
        // falls back to the accent colour.
        final ArrayList<String> colorKeys = AppSettings.getIntKeys();
        final int defAccent = settings.getAccentColor();

        final int[] colors = new int[colorKeys.size()];
        // Starts at -1 because it is pre-incremented, so the first key lands at index 0.
        int i = -1;

        for (final String key : colorKeys)
            colors[++i] = settings.getInt(key, defAccent);

        carrierColors = colors;

        try {
            // If the service cannot be cast or queried, the exception is swallowed and screenOn
            // stays true.
            screenOn = ((PowerManager) context.getSystemService(
                    decryptString(""))).isScreenOn();
        } catch (Throwable t) {}

        // The theme is set before any view is inflated, so inflated views and Theme colours see
        // the primary-bar choice.
        Theme.apply(settings.isPrimaryBar());

        WPToast.clearListeners();
        WPToast.addListener(this);

        final boolean enableAccessibility =
            settings.isAccessibilityEnabled();
        final boolean clickable = settings.isClickable();

        // The fullscreen monitor exists only when this check passes. Visibility message 11,
        // setScreenOn, dispatchNotification and WPReceiver all treat a null monitor as "no
        // fullscreen information".
        if (supportsNotificationInterception()) {
            fullscreenMonitor = new FullscreenMonitor(
                    context.getApplicationContext());
            fullscreenMonitor.setListener(this);
        }

        NotificationPopup notifier = null;

        // The popup is needed for accessibility notifications or clickable mode. The SMS receiver
        // below is built only in clickable mode and feeds the same popup.
        if (enableAccessibility || clickable) {
            notifier = new NotificationPopup(this);
            notificationWatcher = new SoftReference<NotificationPopup>(notifier);
        }

        if (clickable && notificationWatcher != null && notifier != null)
            smsReceiverRef = new SoftReference<SmsMessageReceiver>(
                    new SmsMessageReceiver(notifier)
            );
    }

    /**
     * A swipe on the strip temporarily makes it force non-fullscreen and non-touchable, then
     * schedules its restore. Example: a getBarPadding() of 3 restores after 3000 ms, while 0
     * schedules nothing and leaves the strip changed until hideRunnable is posted by
     * onSecondaryChanged(false) or applyCustomColors.
     */
    @Override
    public final void onSwipe() {
        final WindowManager wm = (WindowManager)
                context.getSystemService(decryptString(""));

        if (wm == null) return;

        try {
            // The strip is only changed when a status bar exists; any WindowManager failure is
            // swallowed by the outer catch.
            if (statusBarView != null) {
                final WindowManager.LayoutParams params =
                        createLayoutParams();

                params.flags |= LayoutParams.FLAG_FORCE_NOT_FULLSCREEN;
                params.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;

                wm.updateViewLayout(fullscreenView, params);
                fullscreenPending = true;
            }

            final int delay = settings.getBarPadding();

            if (delay > 0) {
                // Removing first makes repeated swipes restart the timer instead of queuing
                // several restores.
                statusHandler.removeCallbacks(hideRunnable);
                statusHandler.postDelayed(hideRunnable, delay * 1000);
            }
        } catch (Throwable t) {}
    }

    /**
     * Adds the strip on entering fullscreen when none exists, and removes it on leaving. It does
     * nothing when an override is active with isHaptic() and fullscreen is starting, or when
     * isCentered() is off.
     */
    private final void updateFullscreenView(final boolean fullscreen) {
        if (overrideHolder != null && settings.isHaptic() && fullscreen)
            return;

        if (!settings.isCentered()) return;

        final WindowManager wm = (WindowManager)
                context.getSystemService(decryptString(""));

        if (wm == null) return;

        try {
            // The swipe listener is set before addView, so the first touch already reaches
            // onSwipe.
            if (fullscreenView == null && fullscreen) {
                fullscreenView = new FullscreenExpandView(context);
                fullscreenView.setSwipeListener(this);

                fullscreenView.setVisibility(View.VISIBLE);
                wm.addView(fullscreenView, createLayoutParams());
            } else if (!fullscreen && fullscreenView != null) {
                // GONE is set before removal so the view does not draw again while it is being
                // taken out.
                fullscreenView.setVisibility(View.GONE);

                wm.removeView(fullscreenView);
                fullscreenView = null;
            }
        } catch (Throwable t) {}
    }

    /**
     * Called by FullscreenMonitor. It reconciles override colours, queues a delayed hide or show,
     * and adds or removes the strip.
     */
    @Override
    public final void onFullscreenChanged(final boolean fullscreen) {
        if (statusBarView == null) return;

        // Leaving fullscreen with an override replays appliedHolder's colours; entering fullscreen
        // applies the override again.
        if (overrideHolder != null && !fullscreen)
            refreshStatusBar();
        else if (overrideHolder != null && fullscreen)
            applyCustomColors();

        // A dark override skips this, because applyCustomColors has already queued a show (message
        // 2).
        if (overrideHolder == null || !overrideHolder.getDark()) {
            Message msg = Message.obtain();
            msg.arg1 = fullscreen ? 1 : 2;

            // The 10 ms delay lets earlier queued colour messages run before visibility changes.
            statusHandler.sendMessageDelayed(msg, 10);
        }

        // While a swipe is pending the strip stays as it is; hideRunnable clears the flag for the
        // next change.
        if (!fullscreenPending)
            updateFullscreenView(fullscreen);
    }

    /**
     * A visible toast sets the bar background to Theme.getColor() through message 7. A hidden
     * toast sends message 4, which restores the text-colour setting and ignores arg2.
     */
    @Override
    public final void onVisibilityChanged(final boolean visible) {
        final Message msg = Message.obtain();

        msg.arg1 = visible ? 7 : 4;
        msg.arg2 = Theme.getColor();

        statusHandler.sendMessage(msg);
    }

    /**
     * Acts only with isAutoRotate(): visible queues a hide (1) and hidden queues a show (2).
     */
    @Override
    public final void onPrimaryChanged(final boolean visible) {
        if (!settings.isAutoRotate()) return;

        final Message msg = Message.obtain();

        msg.arg1 = visible ? 1 : 2;

        statusHandler.sendMessageDelayed(msg, 10);
    }

    @Override
    public final void onSecondaryChanged(final boolean visible) {
        // On Jelly Bean and later, the same delayed hide or show is queued.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            final Message msg = Message.obtain();

            msg.arg1 = visible ? 1 : 2;

            statusHandler.sendMessageDelayed(msg, 10);
        }

        // With an override, a visible secondary state restores the applied colours without the
        // extra fullscreen message, and a hidden one applies the override again.
        if (overrideHolder != null) {
            if (visible)
                refreshState(false);
            else applyCustomColors();
        }

        // When hidden, the strip is restored at once instead of waiting for the swipe delay.
        if (!visible) {
            statusHandler.removeCallbacks(hideRunnable);
            statusHandler.post(hideRunnable);
        }
    }

    /**
     * Asks the activity service, by reflection, for a no-argument method named
     * StatusBarUtils.dimenTypeName and uses its Boolean result.
     */
    private static boolean supportsNotificationInterception() {
        // Every failure path leaves this true, so the monitor is created unless the method exists
        // and returns false.
        boolean supports = true;

        try {
            final IInterface service = FullscreenMonitor.getActivityService();
            // getDeclaredMethod finds only methods declared on the service's own class, not
            // inherited ones.
            final Method getVersionMethod =
                    service.getClass().getDeclaredMethod(StatusBarUtils.dimenTypeName);

            if (getVersionMethod != null) {
                getVersionMethod.setAccessible(true);

                supports = (Boolean) getVersionMethod.invoke(service);
            }
        } catch (NoSuchMethodError nsme) {
        } catch (NoSuchMethodException nsme) {
        } catch (Throwable t) {}

        return supports;
    }

    /**
     * Gets the {@link Context} this manager is running in.
     * @return the current {@link Context}.
     */
    public final Context getContext() {
        return context;
    }

    /**
     * Gets the current {@link AppSettings} object.
     * @return Returns the current {@link AppSettings} object.
     */
    public final AppSettings getSettings() {
        return settings;
    }

    /** Returns the {@link StatusHandler} for this instance. */
    public final Handler getHandler() {
        return statusHandler;
    }

    /** Initializes the {@link NotificationPopup}, if currently null. */
    public final void initNotificationWatcher() {
        // A reference whose popup was collected is still non-null, so it is not replaced. Only a
        // null field, as after release, leads to a new popup.
        if (notificationWatcher == null)
            notificationWatcher =
                new SoftReference<NotificationPopup>(new NotificationPopup(this));
    }

    /** Returns true if there is currently no {@link StatusBarView}. */
    public final boolean isStatusBarDetached() {
        return statusBarView == null;
    }

    /** Returns the system resource ID used for window animations, or -1. */
    public static final int getWindowAnimations() {
        return windowAnimationsResId;
    }

    /**
     * Params for the strip and the cover: full width, bar height, TYPE_SYSTEM_ERROR, the shared
     * layoutFlags and a translucent format.
     */
    private final LayoutParams createLayoutParams() {
        int height = settings.getStatusBarHeight();
        // A non-positive stored height falls back to the computed system status bar height.
        if (height <= 0)
            height = StatusBarView.computeStatusBarHeight(context);

        final LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                height,
                LayoutParams.TYPE_SYSTEM_ERROR,
                layoutFlags,
                PixelFormat.TRANSLUCENT
        );

        // -1 is the brightness "no override" value, so these windows do not change screen or
        // button brightness.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            try {
                params.buttonBrightness = -1f;
                params.screenBrightness = -1f;
            } catch (Throwable t) {}

        params.gravity =
            Gravity.TOP | Gravity.FILL_HORIZONTAL;
        // Attributes the window to this class's package name.
        params.packageName = PACKAGE_NAME;

        return params;
    }

    /**
     * Params for the status bar window. The haptic setting picks between a touchable
     * TYPE_SYSTEM_ERROR window and a TYPE_SYSTEM_OVERLAY window with FLAG_NOT_TOUCHABLE added.
     */
    private final LayoutParams createStatusBarParams() {
        final int alpha = Color.alpha(settings.getTextColor());

        int height = settings.getStatusBarHeight();
        if (height <= 0)
            height = StatusBarView.computeStatusBarHeight(context);

        // Same height rule as createLayoutParams, so the bar and the strip line up.
        final LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT,
                height,
                settings.isHaptic() ?
                    LayoutParams.TYPE_SYSTEM_ERROR : LayoutParams.TYPE_SYSTEM_OVERLAY,
                settings.isHaptic() ? layoutFlags : layoutFlags |
                        LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            try {
                params.buttonBrightness = -1f;
                params.screenBrightness = -1f;
            } catch (Throwable t) {}

        params.gravity =
            Gravity.TOP | Gravity.FILL_HORIZONTAL;

        // The title from resources names the window.
        params.setTitle(context.getResources().getString(
            R.string.window_title));
        params.packageName = PACKAGE_NAME;

        // Window animations are applied only when the static lookup did not leave the -1 sentinel.
        if (windowAnimationsResId != -1)
            params.windowAnimations = windowAnimationsResId;

        return params;
    }

    /**
     * Built on the first call, then returned unchanged by every later call, including the re-adds
     * in reattachStatusBar and reattachWithType.
     */
    private final LayoutParams createBatteryBarParams() {
        // The window type is overlay before Ice Cream Sandwich and TYPE_SYSTEM_ERROR from then on;
        // its height is getLogicalSize().
        if (batteryBarParams != null)
            return batteryBarParams;

        // The battery bar uses its own fixed set of window flags.
        batteryBarParams = new LayoutParams(
            LayoutParams.MATCH_PARENT,
            settings.getLogicalSize(),
            Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                LayoutParams.TYPE_SYSTEM_OVERLAY : LayoutParams.TYPE_SYSTEM_ERROR,
            8913208, 
            PixelFormat.TRANSLUCENT
        );

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            try {
                batteryBarParams.buttonBrightness = -1f;
                batteryBarParams.screenBrightness = -1f;
            } catch (Throwable t) {}

        // getDisplayMode picks where the bar sits; any value other than 1, 2 or 3 puts it at the
        // top edge.
        switch (settings.getDisplayMode()) {
        // Mode 1 anchors the bar to the bottom of the screen.
        case 1:
            batteryBarParams.gravity = Gravity.BOTTOM |
                Gravity.FILL_HORIZONTAL;

            break;
        // Mode 2 puts the bar on the lower edge of the status bar area. Example: a status bar
        // height of 38 and a size of 4 give y 34; a size of 50 is clamped to y 0.
        case 2:
            batteryBarParams.gravity = Gravity.TOP |
                Gravity.FILL_HORIZONTAL;

            // Math.max keeps y from going negative when the bar is taller than the status bar.
            batteryBarParams.y = Math.max(0, StatusBarUtils.getStatusBarHeight(
                    context.getApplicationContext()) -
                    settings.getLogicalSize());

            batteryBarParams.x = 0;
            break;
        // Mode 3 starts the bar right below the status bar.
        case 3:
            batteryBarParams.gravity = Gravity.TOP |
                Gravity.FILL_HORIZONTAL;

            batteryBarParams.y = StatusBarUtils.getStatusBarHeight(
                    context.getApplicationContext());
            break;
        default:
            batteryBarParams.gravity = Gravity.TOP |
                Gravity.FILL_HORIZONTAL;

            break;
        }

        final String title = context.getResources().getString(
            R.string.battery_window_title);
        batteryBarParams.setTitle(title);

        // Uses the context's package name rather than PACKAGE_NAME.
        batteryBarParams.packageName = context.getPackageName();

        if (windowAnimationsResId != -1)
            batteryBarParams.windowAnimations = windowAnimationsResId;

        return batteryBarParams;
    }

    /**
     * Shows the {@link TouchBlockerView} if visible is true
     *     and hides it if visible is false.
     * 
     * @param visible if true, makes the {@link TouchBlockerView} visible.
     */
    public final void setCoverVisible(final boolean visible) {
        // All failures, including WindowManager errors, are swallowed, so a failed add leaves
        // touchBlockerAttached false.
        try {
            if (context == null) return;

            final WindowManager wm = (WindowManager)
                    context.getSystemService(decryptString(""));

            if (wm == null) return;

            // The cover is built once on the application context and reused for later shows.
            if (touchBlocker == null)
                touchBlocker = new TouchBlockerView(
                        context.getApplicationContext());

            if (touchBlocker == null) return;

            // The attached flag keeps the same view from being added twice or removed when it is
            // not attached.
            if (visible && !touchBlockerAttached) {
                wm.addView(touchBlocker, createLayoutParams());
                touchBlockerAttached = true;
            } else if (!visible && touchBlockerAttached) {
                wm.removeView(touchBlocker);
                touchBlockerAttached = false;
            }
        } catch (Throwable t) {}
    }

    /** Initializes and inflates {@link #statusBarView} and {@link #batteryBar}. */
    @SuppressWarnings("deprecation")
    public final void attachViews() {
        // Registers the receivers, then creates and adds the status bar and battery windows if
        // they do not exist yet.
        final WindowManager wm = (WindowManager)
            context.getSystemService(decryptString(""));
        final LayoutInflater inflater = (LayoutInflater)
            context.getSystemService(decryptString(""));

        // Registration happens on every call, before the null checks on the views.
        context.registerReceiver(wpReceiver, screenFilter);
        SmsMessageReceiver smsReceiver = smsReceiverRef != null ?
                smsReceiverRef.get() : null;

        // The SMS receiver is registered only if the constructor made one and it has not been
        // collected.
        if (smsReceiverRef != null && smsReceiver != null)
            context.registerReceiver(smsReceiver, smsFilter);

        // The bar is built only once and only when both services are available.
        if (statusBarView == null && wm != null && inflater != null) {
            statusBarView = (StatusBarView) inflater.inflate(
                R.layout.statusbar, null);

            // Bottom-aligned layouts let touches pass through the bar.
            statusBarView.setConsumeTouch(!settings.isBottomAligned());

            // The initial colours are recorded in appliedHolder, so refreshState can replay them
            // after an override.
            statusBarView.setBackgroundColor(settings.getTextColor());
            appliedHolder.setAccent(settings.getTextColor());

            statusBarView.setChildrenColor(settings.getAccentColor());
            appliedHolder.setColor(settings.getAccentColor());

            // Without haptic the slide gesture is turned off; with haptic and the widget enabled,
            // the clocks are hidden.
            if (!settings.isHaptic())
                statusBarView.disableSlide();
            else if (settings.isWidgetEnabled())
                statusBarView.hideClocks();

            // Swipe-to-dismiss stays on only when isShowClock() is set.
            if (!settings.isShowClock())
                statusBarView.setSwipeToDismiss(false);

            // A non-positive getBarSize() keeps the view's default hide delay.
            final int hideDelay = settings.getBarSize();
            if (hideDelay > 0)
                statusBarView.setHideDelay(hideDelay);

            final BatteryMonitor bm = BatteryMonitor.getInstance(context);
            bm.setRoundLevel(settings.isTopAligned());

            // Transparent mode hides the regular clock and shows the centred one; otherwise the
            // centred clock is hidden.
            if (settings.isTransparent()) {
                final WPDigitalClock clock = (WPDigitalClock)
                    statusBarView.findViewById(R.id.statusbar_clock);
                final WPDigitalClock clock_centered = (WPDigitalClock)
                    statusBarView.findViewById(R.id.statusbar_clock_centered);

                clock.setVisibility(View.GONE);
                clock.hide();

                clock_centered.setVisibility(View.VISIBLE);
            } else {
                final WPDigitalClock clock = (WPDigitalClock)
                    statusBarView.findViewById(R.id.statusbar_clock_centered);

                clock.hide();
            }

            // Applies per-item settings to each direct child of the bar.
            final ArrayList<String> booleans = AppSettings.getBooleanKeys();
            final ArrayList<String> ints = AppSettings.getIntKeys();

            final int defColor = settings.getAccentColor();

            for (int i=0, l=statusBarView.getChildCount(); i<l; i++) {
                final View child = statusBarView.getChildAt(i);

                // A non-empty icon name replaces the carrier text; null or empty leaves the
                // default.
                if (child instanceof CarrierView) {
                    final String iconName = settings.getIconName();

                    if (iconName != null && iconName.length() > 0)
                        ((CarrierView) child).setCustomText(iconName);
                } else if (child instanceof DataView) {
                    if (settings.isGlowing())
                        ((DataView) child).setForcedVisible(true);
                }

                // Only keys whose stored colour differs from the accent default are tinted. A key
                // set exactly to the accent colour is left as the view already shows it.
                for (final String key : ints)
                    if (settings.getInt(key, defColor) != defColor)
                        StatusBarEventManager.tintView(key, child, settings);

                // Boolean keys default to true, so only items set to false are refreshed.
                for (final String key : booleans)
                    if (!settings.getBoolean(key, true))
                        StatusBarEventManager.refreshView(key, child);
            }

            // Signal monitoring starts only when it is supported and isSecondaryBar() is set.
            if (SignalStrengthMonitor.isSupported() &&
                    settings.isSecondaryBar())
                SignalStrengthMonitor.getInstance(context).start();

            // statusBarAttached is set only after addView succeeds.
            wm.addView(statusBarView, createStatusBarParams());
            statusBarAttached = true;
        }

        // The battery bar exists only in wide mode. Spacing 1 turns on rotation, spacing 2 turns
        // on translation, and any other value turns on neither.
        if (batteryBar == null && wm != null && 
                settings.isWideMode()) {
            batteryBar = new CmBatteryBar(context.getApplicationContext());

            switch (settings.getSpacing()) {
            case 1:
                batteryBar.enableRotation();
                break;
            case 2:
                batteryBar.enableTranslation();
                break;
            default:
                break;
            }

            batteryBar.setVisibility(View.VISIBLE);
            // Animation follows isSnapEnabled().
            batteryBar.setAnimationEnabled(settings.isSnapEnabled());

            wm.addView(batteryBar, createBatteryBarParams());
        }
    }

    /**
     * Sets the screen on state of the hosting {@link Context}.
     * <p>
     *     Also forwards the state to the SMS watcher and the battery bar.
     * </p>
     * @param on true if the screen is on, false if not.
     */
    public final void setScreenOn(final boolean on) {
        // Repeated calls with the same state do nothing, so listeners are not told twice.
        if (screenOn == on) return;

        screenOn = on;

        if (statusBarView != null)
            statusBarView.onBooleanValue(screenOn);

        // Turning the screen off removes the strip and marks that as the reason.
        if (fullscreenView != null && !on) {
            updateFullscreenView(false);
            fullscreenHidden = true;
        }

        // The popup is told only if it has not been collected.
        final NotificationPopup watcher = notificationWatcher != null ?
                notificationWatcher.get() : null;

        if (watcher != null)
            watcher.onScreenStateChanged(screenOn);

        if (batteryBar != null)
            batteryBar.onBooleanValue(screenOn);

        // Queues a hide or show from the monitor's current fullscreen state, 10 ms later.
        if (statusHandler != null && fullscreenMonitor != null) {
            final Message msg = Message.obtain();
            msg.arg1 = fullscreenMonitor.isFullscreen() ? 1 : 2;

            statusHandler.sendMessageDelayed(msg, 10);
        }
    }

    /**
     * Sets the visibility of {@link #statusBarView} to the specified
     * visibility via a {@link Handler}.
     * 
     * @param vis one of VISIBLE, INVISIBLE, or GONE.
     * @see {@link View#setVisibility(int)}
     */
    public final void setStatusBarVisibility(final int vis) {
        // The request is queued on the handler even when the value is not a visibility constant;
        // message 11 checks it there.
        if (statusBarView == null) return;
        if (statusHandler == null) return;

        // arg1 11 selects the visibility case and arg2 carries the value.
        final Message msg = Message.obtain();

        msg.arg1 = 11;
        msg.arg2 = vis;

        statusHandler.sendMessage(msg);
    }

    /**
     * Returns the currently active and attached {@link StatusBarView}.
     * @return {@link StatusBarView} or null if no view is currently attached.
     */
    public synchronized final StatusBarView getBarView() {
        return statusBarView;
    }

    /** Releases all resources used and nullifies any member variables. */
    public final void release() {
        // Teardown order is: monitor, accessibility state, receivers, popup, then each window.
        if (fullscreenMonitor != null) {
            fullscreenMonitor.release();
            fullscreenMonitor = null;
        }

        if (notificationListener != null)
            notificationListener.clearState();

        // unregisterReceiver throws for a receiver that is not registered, so the error is
        // swallowed.
        try {
            context.unregisterReceiver(wpReceiver);
        } catch (Throwable t) {}

        try {
            final SmsMessageReceiver receiver = smsReceiverRef != null ?
                smsReceiverRef.get() : null;

            if (receiver != null)
                context.unregisterReceiver(receiver);
        } catch (Throwable t) {}

        // The popup is cleared and the reference dropped, so a later initNotificationWatcher
        // builds a new one.
        final NotificationPopup watcher = notificationWatcher != null ?
                notificationWatcher.get() : null;

        if (watcher != null)
            watcher.clearAll();

        notificationWatcher = null;

        final WindowManager wm = (WindowManager)
            context.getSystemService(decryptString(""));

        // Without a WindowManager the view fields are kept as they are.
        if (wm == null) return;

        // A bar taken down by detachStatusBar is not removed again and keeps its field.
        if (statusBarView != null && statusBarAttached) {
            try {
                wm.removeView(statusBarView);
            } catch (Throwable t) {}

            statusBarView = null;
        }

        if (batteryBar != null) {
            try {
                wm.removeView(batteryBar);
            } catch (Throwable t) {}

            batteryBar = null;
        }

        // touchBlockerAttached is reset only if removal succeeds, but the field is cleared either
        // way.
        if (touchBlocker != null) {
            try {
                wm.removeView(touchBlocker);
                touchBlockerAttached = false;
            } catch (Throwable t) {}

            touchBlocker = null;
        }

        if (fullscreenView != null) {
            try {
                wm.removeView(fullscreenView);
            } catch (Throwable t) {}

            fullscreenView = null;
        }
    }

    /**
     * Attempts to reattach the {@link #statusBarView} with
     * type <strong>{@link LayoutParams#TYPE_SYSTEM_OVERLAY}</strong>.
     * 
     * @see StatusBarManager#reattachWithType(int)
     */
    public final void refreshWindow() {
        reattachWithType(LayoutParams.TYPE_SYSTEM_OVERLAY);
    }

    /**
     * Attemps to detach {@link #statusBarView} from the current window.
     * 
     * @see StatusBarManager#reattachStatusBar()
     */
    public final void detachStatusBar() {
        // Does nothing unless the bar is attached. A null WindowManager fails inside the try, and
        // the flags below are still updated.
        if (!statusBarAttached) return;

        final WindowManager wm = (WindowManager)
            context.getSystemService(decryptString(""));

        try {
            wm.removeView(statusBarView);
        } catch (Throwable t) {}

        // Marks the bar as detached so reattachWithType refuses until reattachStatusBar runs.
        batteryBarDetached = true;
        statusBarAttached = false;
    }

    /**
     * Attempts to reattach {@link #statusBarView} with the {@link LayoutParams}
     * created by {@link #createStatusBarParams()}.
     * 
     * @see StatusBarManager#detachStatusBar()
     */
    public final void reattachStatusBar() {
        // Puts the bar back with the standard params and re-adds the battery bar with its cached
        // params.
        if (context == null) return;

        final WindowManager wm = (WindowManager)
            context.getSystemService(decryptString(""));

        if (wm == null) return;

        // The flags are reset only when the add succeeds or the bar was already attached.
        try {
            if (!statusBarAttached)
                wm.addView(statusBarView, createStatusBarParams());

            batteryBarDetached = false;
            statusBarAttached = true;
        } catch (Throwable t) {}

        // The battery bar is removed and added again, then asked to redraw.
        if (batteryBar != null) {
            try {
                wm.removeView(batteryBar);
            } catch (Throwable t) {}

            try {
                wm.addView(batteryBar, createBatteryBarParams());
            } catch (Throwable t) {}

            batteryBar.postInvalidate();
        }
    }

    /**
     * Attempts to reattach {@link #statusBarView} with the next created
     * {@link LayoutParams} with type equal to the given flag.
     * 
     * @param type the window type to use.
     */
    public final void reattachWithType(int type) {
        // Refuses while the bar has no view or is marked detached. A failed add below leaves it
        // marked detached, which blocks later calls until reattachStatusBar succeeds.
        if (statusBarView == null || context == null || batteryBarDetached)
            return;

        final WindowManager wm = (WindowManager)
            context.getSystemService(decryptString(""));
        final LayoutParams params = createStatusBarParams();

        if (params == null || wm == null) return;

        // An overlay window cannot take touches, so FLAG_NOT_TOUCHABLE is added for that type.
        if (type == LayoutParams.TYPE_SYSTEM_OVERLAY)
            params.flags |= LayoutParams.FLAG_NOT_TOUCHABLE;

        params.type = type;

        // The flags mark the bar detached before the add, so they stay correct if addView throws.
        try {
            if (statusBarAttached)
                wm.removeView(statusBarView);

            batteryBarDetached = true;
            statusBarAttached = false;
        } catch (Throwable t) {}

        // The add is tried even if the remove failed, and only success marks the bar attached.
        try {
            wm.addView(statusBarView, params);

            batteryBarDetached = false;
            statusBarAttached = true;
        } catch (Throwable t) {}

        // The battery bar is taken down and added again so it follows the status bar window.
        if (batteryBar != null) {
            try {
                wm.removeView(batteryBar);
            } catch (Throwable t) {}

            try {
                wm.addView(batteryBar, createBatteryBarParams());
            } catch (Throwable t) {}

            batteryBar.postInvalidate();
        }
    }

    /**
     * Processes the given {@link AccessibilityEvent}.
     * 
     * @param event the {@link AccessibilityEvent} to process.
     */
    @SuppressLint("NewApi")
    public final void onAccessibilityEvent(
            final AccessibilityEvent event) {
        // Sends each event to the lazily created watcher under its lock, then dispatches
        // notification events from other packages.
        if (event == null) return;

        // Watcher failures are swallowed so they cannot block notification dispatch.
        try {
            if (notificationListener == null) {
                notificationListener = new AccessibilityWatcher(
                    context.getApplicationContext());
                notificationListener.setListener(this);
            }

            if (notificationListener != null)
                synchronized (notificationListener) {
                    notificationListener.onAccessibilityEvent(event);
                }
        } catch (Throwable t) {}

        // Only events of NOTIFICATION_EVENT_TYPE are dispatched, and events from this app's own
        // package are skipped.
        if (event.getEventType() != NOTIFICATION_EVENT_TYPE ||
                context.getPackageName().equalsIgnoreCase(
                        (String) event.getPackageName())) return;

        try {
            final Parcelable parcelable = event.getParcelableData();
            if (parcelable == null) return;

            // The notification is copied before it is queued.
            dispatchNotification(AccessibilityWatcher.copyParcelable(
                (Notification) parcelable),
                (String) event.getPackageName());
        } catch (Throwable t) {}
    }

    /**
     * Passes the notification to the {@link #notificationWatcher} unless it
     * comes from the hosting application, or a fullscreen application is in
     * the foreground and the settings do not allow it.
     */
    private synchronized void dispatchNotification(
            final Notification notification, final String packageName) {
        // Drops the notification when any input is null, the popup was collected, or it comes from
        // this package.
        final NotificationPopup watcher = notificationWatcher != null ?
            notificationWatcher.get() : null;

        if (notification == null || packageName == null || context == null ||
                notificationWatcher == null || watcher == null ||
                context.getPackageName().equalsIgnoreCase(packageName)) return;

        // While an app is fullscreen, notifications pass only if isShowBattery() is set.
        if (fullscreenMonitor != null && fullscreenMonitor.isFullscreen() &&
                !settings.isShowBattery())
            return;

        watcher.enqueueNotification(notification, packageName);
    }

    /**
     * Reads a static int field of WindowManager by name, and returns Integer.MAX_VALUE if the
     * field is missing or unreadable.
     */
    private static int getWindowManagerConstant(String name) {
        int val = Integer.MAX_VALUE;

        try {
            final Field field = WindowManager.class.getDeclaredField(name);
            val = (Integer) field.get(null);
        } catch (Throwable t) {}

        return val;
    }

    /**
     * Called when the foreground application changes.
     */
    @Override
    public synchronized final void onForegroundProcessChanged(
            final int pid, final int uid) {
        // The override survives only while the foreground pid and uid match its major and minor
        // ids; any other process clears it.
        if (overrideHolder == null) return;
        if (overrideHolder.getMajor() == pid &&
                overrideHolder.getMinor() == uid) return;

        resetColors();
    }

    /**
     * Clears the override before refreshing, so later callbacks see the settings colours as
     * active.
     */
    private final void resetColors() {
        overrideHolder = null;
        refreshStatusBar();
    }

    private synchronized final void refreshStatusBar() {
        refreshState(true);
    }

    /**
     * Replays appliedHolder's colours, optionally queues a hide or show from the fullscreen state,
     * then re-tints the children.
     */
    private final void refreshState(final boolean postHandler) {
        // Message 4 sets the background from settings.getTextColor(), so the arg2 set here is not
        // read in that case.
        Message msg = Message.obtain();
        msg.arg1 = 4;
        msg.arg2 = appliedHolder.getAccent();

        statusHandler.sendMessage(msg);

        // Message 10 restores the children colour saved in appliedHolder.
        final Message msg2 = Message.obtain();

        msg2.arg1 = 10;
        msg2.arg2 = appliedHolder.getColor();

        statusHandler.sendMessage(msg2);

        // refreshStatusBar passes true; onSecondaryChanged passes false, because it queues its own
        // visibility message.
        if (fullscreenMonitor != null && postHandler) {
            final Message msg3 = Message.obtain();
            msg3.arg1 = fullscreenMonitor.isFullscreen() ? 1 : 2;

            statusHandler.sendMessageDelayed(msg3, 10);
        }

        // Posted to the view so re-tinting runs after the queued colour messages have been
        // handled.
        statusBarView.post(new Runnable() {
            @Override
            public final void run() {
                final int defColor = settings.getAccentColor();
                final ArrayList<String> ints = AppSettings.getIntKeys();

                for (int i=0, l=statusBarView.getChildCount(); i<l; i++) {
                    final View child = statusBarView.getChildAt(i);

                    for (final String key : ints)
                        if (settings.getInt(key, defColor) != defColor)
                            StatusBarEventManager.tintView(key, child, settings);
                }
            }
        });
    }

    /**
     * Applies the override straight to the view, without changing appliedHolder, so refreshState
     * can later restore the pre-override colours.
     */
    private final void applyCustomColors() {
        if (overrideHolder == null) return;

        final APIHolder holder = this.overrideHolder;

        // Order matters, because later steps overwrite earlier ones. enabled true gives white
        // children on black, false gives black on white. Example: enabled true with a red accent
        // ends as white children on a red background.
        if (holder.getEnabled() != null) {
            if (statusBarView != null)
                statusBarView.setChildrenColor(
                        holder.getEnabled() ? Color.WHITE : Color.BLACK);
            if (statusBarView != null)
                statusBarView.setBackgroundColor(
                        holder.getEnabled() ? Color.BLACK : Color.WHITE);
        }

        // Any visible value, true or false, makes the background transparent until an accent is
        // set.
        if (holder.getVisible() != null && statusBarView != null)
            statusBarView.setBackgroundColor(Color.TRANSPARENT);

        // The accent replaces any background set above.
        if (holder.getAccent() != null && statusBarView != null)
            statusBarView.setBackgroundColor(holder.getAccent());

        // The colour replaces any children colour set by enabled.
        if (holder.getColor() != null && statusBarView != null)
            statusBarView.setChildrenColor(holder.getColor());

        if (statusBarView != null)
            statusBarView.postInvalidate();

        // A dark override queues a show, and restores a swipe-changed strip at once.
        if (holder.getDark() == Boolean.TRUE) {
            Message msg = Message.obtain();
            msg.arg1 = 2;

            statusHandler.sendMessageDelayed(msg, 10);

            // Restores the strip only if a swipe is still waiting for hideRunnable.
            if (fullscreenPending) {
                statusHandler.removeCallbacks(hideRunnable);
                statusHandler.post(hideRunnable);
            }
        }
    }

    /**
     * View that consumes all touch events.
     */
    public final class TouchBlockerView extends FrameLayout {
        /**
         * Instantiates a new {@link TouchBlockerView} with the parent context.
         * @param context the parent {@link Context}.
         */
        public TouchBlockerView(final Context context) {
            // Added as a full-width window by setCoverVisible. Returning true from both touch
            // methods makes it swallow every touch in its area.
            super(context);
        }

        /**
         * Intercepting keeps child views from ever receiving touches.
         */
        @Override
        public final boolean onInterceptTouchEvent(final MotionEvent ev) {
            return true;
        }

        @Override
        public final boolean onTouchEvent(final MotionEvent event) {
            return true;
        }
    }

    /**
     * Applies queued visibility and color changes to the status bar.
     */
    private final class StatusHandler extends Handler {
        /**
         * Runs on the thread that created the manager, so these view changes happen on the thread
         * that owns the views.
         */
        @Override
        public final void handleMessage(final Message msg) {
            // Ignore null messages and messages when the status bar is null.
            if (msg == null || statusBarView == null)
                return;

            // arg1 picks the action and arg2 carries any colour or value.
            switch (msg.arg1) {
            // Hides the bar. The battery bar hides with it unless isTapToHide() is set.
            case 1:
                statusBarView.setVisibility(View.GONE);

                // With tap-to-hide, the battery bar stays visible while the status bar is hidden.
                if (!settings.isTapToHide() && batteryBar != null)
                    batteryBar.setVisibility(View.GONE);

                break;
            // Shows the bar, and the battery bar is always shown with it.
            case 2:
                statusBarView.setVisibility(View.VISIBLE);

                if (batteryBar != null)
                    batteryBar.setVisibility(View.VISIBLE);

                break;
            // Cases 3 to 7 set the background and record it as appliedHolder's accent, so
            // refreshState can bring it back.
            case 3:
                statusBarView.setBackgroundColor(
                        settings.getBackgroundColor());
                appliedHolder.setAccent(settings.getBackgroundColor());

                statusBarView.postInvalidate();
                break;
            case 4:
                statusBarView.setBackgroundColor(settings.getTextColor());
                appliedHolder.setAccent(settings.getTextColor());

                statusBarView.postInvalidate();
                break;
            // The dark theme uses Theme.darkColor; otherwise the background is white.
            case 5:
                final int color = Theme.isDark() ? Theme.darkColor : Color.WHITE;

                statusBarView.setBackgroundColor(color);
                appliedHolder.setAccent(color);

                statusBarView.postInvalidate();
                break;
            // Case 7 takes its colour from arg2, while cases 3 to 6 compute it here.
            case 6:
                statusBarView.setBackgroundColor(Theme.lightColor);
                appliedHolder.setAccent(Theme.lightColor);

                statusBarView.postInvalidate();
                break;
            case 7:
                statusBarView.setBackgroundColor(msg.arg2);
                appliedHolder.setAccent(msg.arg2);

                statusBarView.postInvalidate();
                break;
            // Only unlocks the bar; none of the code paths shown here sends this case.
            case 8:
                statusBarView.setLocked(false);
                break;
            case 10:
                statusBarView.setChildrenColor(msg.arg2);
                appliedHolder.setColor(msg.arg2);

                statusBarView.postInvalidate();
                break;
            case 11:
                final int vis = msg.arg2;

                // See if the specified visibility is a valid parameter.
                if (vis != View.GONE && vis != View.INVISIBLE &&
                        vis != View.VISIBLE)
                    break;
                    
                // Skip when there is no monitor or the foreground is fullscreen.
                if (fullscreenMonitor == null || fullscreenMonitor.isFullscreen())
                    break;

                statusBarView.setVisibility(vis);

                if (batteryBar != null &&
                        !settings.isTapToHide())
                    batteryBar.setVisibility(vis);
                    
                break;
            // arg2 1 adds the strip and any other value removes it.
            case 12:
                updateFullscreenView(msg.arg2 == 1);
                break;
            }
        }
    }

    /**
     * Handles external color requests and background color broadcasts.
     */
    public final class WPReceiver extends BroadcastReceiver {
        /**
         * Handles external colour requests and, while no override is active, background and accent
         * broadcasts.
         */
        @Override
        public final void onReceive(final Context context, final Intent intent) {
            if (intent == null) return;

            final String action = intent.getAction();
            if (action == null) return;

            // The request action. On ordered broadcasts, every rejection or success sets result
            // extras with a float 1.0 and an int code.
            if (decryptString("").equals(action)) {
                final Bundle extras = intent.getExtras();

                // A request without extras answers code 5.
                if (extras == null) {
                    if (isOrderedBroadcast()) {
                        final Bundle resultExtras = new Bundle();

                        resultExtras.putFloat(
                                decryptString(""), 1.0f);
                        resultExtras.putInt(
                                decryptString(""), 5);

                        setResultExtras(resultExtras);
                    }

                    return;
                }

                // getInt returns 0 for a missing key, so missing ids fall into the zero check
                // below.
                final int majorCode = extras.getInt(
                    decryptString(""));
                final int minorCode = extras.getInt(
                    decryptString(""));

                // A zero pid or uid answers code 5.
                if (majorCode == 0 || minorCode == 0) {
                    if (isOrderedBroadcast()) {
                        final Bundle resultExtras = new Bundle();

                        resultExtras.putFloat(
                                decryptString(""), 1.0f);
                        resultExtras.putInt(
                                decryptString(""), 5);

                        setResultExtras(resultExtras);
                    }

                    return;
                }

                // While an override belongs to another pid and uid, the request is refused with
                // code 3. The same owner may replace its override.
                if (overrideHolder != null && 
                        (overrideHolder.getMajor() != majorCode ||
                         overrideHolder.getMinor() != minorCode)) {
                    if (isOrderedBroadcast()) {
                        final Bundle resultExtras = new Bundle();

                        resultExtras.putFloat(
                                decryptString(""), 1.0f);
                        resultExtras.putInt(
                                decryptString(""), 3);

                        setResultExtras(resultExtras);
                    }

                    return;
                }

                // At least one key from ActionConstants.packageNames must be present in the
                // extras; otherwise the request answers code 5.
                boolean allowed = false;

                // The loop does not stop at the first match, but the result is the same.
                for (final String packageName : ActionConstants.packageNames)
                    if (extras.containsKey(packageName))
                        allowed = true;

                if (!allowed) {
                    if (isOrderedBroadcast()) {
                        final Bundle resultExtras = new Bundle();

                        resultExtras.putFloat(
                                decryptString(""), 1.0f);
                        resultExtras.putInt(
                                decryptString(""), 5);

                        setResultExtras(resultExtras);
                    }

                    return;
                }

                // Without a monitor, the request returns with no result extras.
                if (fullscreenMonitor == null) return;

                // Only accept requests matching the foreground process.
                int[] current = fullscreenMonitor.getTopProcessIds();

                // The ids must match the top process. A null answer from the monitor skips this
                // check.
                if (current != null &&
                        (current[0] != majorCode || current[1] != minorCode)) {
                    if (isOrderedBroadcast()) {
                        final Bundle resultExtras = new Bundle();

                        resultExtras.putFloat(
                                decryptString(""), 1.0f);
                        resultExtras.putInt(
                                decryptString(""), 3);

                        setResultExtras(resultExtras);
                    }

                    return;
                }

                // Opacity defaults to 1.0 when absent.
                final float opacity = extras.getFloat(
                    decryptString(""), 1.0f);

                // Each optional extra below is copied only when present, so absent fields stay
                // null and applyCustomColors skips them.
                final APIHolder holder = new APIHolder(
                        majorCode, minorCode, opacity);

                // A title is kept so the haptic check below can refuse it.
                if (extras.containsKey(decryptString(""))) {
                    final String title = extras.getString(
                        decryptString(""));
                    holder.setTitle(title);
                }

                if (extras.containsKey(decryptString(""))) {
                    final int color = extras.getInt(
                        decryptString(""));
                    holder.setColor(color);
                }

                if (extras.containsKey(decryptString(""))) {
                    final int accent = extras.getInt(
                        decryptString(""));
                    holder.setAccent(accent);
                }

                if (extras.containsKey(decryptString(""))) {
                    final boolean enabled = extras.getBoolean(
                        decryptString(""));
                    holder.setEnabled(enabled);
                }

                if (extras.containsKey(decryptString(""))) {
                    final boolean dark = extras.getBoolean(
                        decryptString(""));
                    holder.setDark(dark);
                }

                if (extras.containsKey(decryptString(""))) {
                    final boolean visible = extras.getBoolean(
                        decryptString(""));
                    holder.setVisible(visible);
                }

                if (extras.containsKey(decryptString(""))) {
                    final boolean locked = extras.getBoolean(
                        decryptString(""));
                    holder.setLocked(locked);
                }

                // Without haptic, a request that carries a title is refused with code 2 and the
                // holder is thrown away.
                if (settings != null && !settings.isHaptic() &&
                        holder.getTitle() != null) {
                    if (isOrderedBroadcast()) {
                        final Bundle resultExtras = new Bundle();

                        resultExtras.putFloat(
                                decryptString(""), 1.0f);
                        resultExtras.putInt(
                                decryptString(""), 2);

                        setResultExtras(resultExtras);
                    }
                } else {
                    // The key is checked with containsKey; true clears the override and answers
                    // code 0, while false falls through to apply the new holder.
                    if (extras.containsKey(decryptString(""))) {
                        final int value = extras.getBoolean(
                            decryptString("")) ? 1 : 2;

                        // The boolean is mapped to 1 or 2 and then tested against 1.
                        if (value == 1) {
                            resetColors();

                            if (isOrderedBroadcast()) {
                                final Bundle resultExtras = new Bundle();

                                resultExtras.putFloat(
                                        decryptString(""), 1.0f);
                                resultExtras.putInt(
                                        decryptString(""), 0);

                                setResultExtras(resultExtras);
                            }

                            return;
                        }
                    }

                    // Stores the override before applying it, so fullscreen and foreground
                    // callbacks see it. Success answers code 0.
                    overrideHolder = holder;
                    applyCustomColors();

                    if (isOrderedBroadcast()) {
                        final Bundle resultExtras = new Bundle();

                        resultExtras.putFloat(
                                decryptString(""), 1.0f);
                        resultExtras.putInt(
                                decryptString(""), 0);

                        setResultExtras(resultExtras);
                    }
                }
            } else if (overrideHolder == null) {
                // Background changes matter only with isRightAligned(); enabled hides the bars (1)
                // and disabled shows them (2).
                if (action.equals(ACTION_BACKGROUND_CHANGED) &&
                        settings.isRightAligned()) {
                    final boolean enabled = intent.getBooleanExtra(
                        EXTRA_BACKGROUND_FLAG, false);
                    final Message msg = Message.obtain();

                    // The same 10 ms delay as the other visibility messages.
                    msg.arg1 = !enabled ? 2 : 1;
                    statusHandler.sendMessageDelayed(msg, 10);
                } else if (action.equals(
                        decryptString("")) ||
                        action.equals(decryptString("")) ||
                        action.equals(decryptString(""))) {
                    // The three other actions share one path: visibility defaults to true, and
                    // Integer.MAX_VALUE marks a missing accent.
                    final boolean visible = intent.getBooleanExtra(
                        decryptString(""), true);

                    // Without an accent extra, nothing is queued.
                    final int accent = intent.getIntExtra(
                        decryptString(""),
                            Integer.MAX_VALUE);

                    if (accent != Integer.MAX_VALUE) {
                        final Message msg = Message.obtain();

                        // Visible queues message 7 with the given accent; hidden queues message 4,
                        // which restores the text-colour setting and ignores arg2.
                        msg.arg1 = visible ? 7 : 4;
                        msg.arg2 = accent;

                        statusHandler.sendMessage(msg);
                    }
                }
            }
        }
    }
}
