/*
 * Drives a status-bar overlay from inside a Service. It holds its StatusBarManager through a
 * SoftReference, and every method re-reads that reference and does nothing once it is cleared. The
 * constructor checks the trial and may end the process, swaps the sticky show/hide broadcasts,
 * applies root mode, builds the manager and stores a settings snapshot. The listener callbacks use
 * that snapshot to decide between updating the notification, changing root mode and rebuilding the
 * manager, and they also show or hide the bar, cover and system status bar. shutdown undoes the
 * constructor's steps in reverse.
 */
package com.taltelio.android.wp7bar;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.accessibility.AccessibilityEvent;

import com.taltelio.android.wp7barfree.AccessibleBarService;
import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.statusbar.Observers;
import com.taltelio.android.wp7ui.widget.WPToast;

import java.lang.ref.SoftReference;

public final class StatusBarController extends StatusBarEventManager {
	
	/**
	 * A soft reference lets the collector reclaim the manager under memory pressure, so each use
	 * must check for null.
	 */
	private SoftReference<StatusBarManager> managerRef = null;
	/**
	 * Keeps the manager last fetched by onAccessibilityEvent. If managerRef is null it keeps the
	 * previous value.
	 */
	private StatusBarManager eventManager = null;
	/**
	 * barCollapsed becomes true when enabled turns false, and barExpanded becomes true on a
	 * language action. Nothing in this file sets either back to false.
	 */
	private boolean 
	barCollapsed = false, 
	barExpanded = false, 
	accessibilityEnabled = false;

	/**
	 * Baseline from saveState() that onRefresh compares current settings against, then replaces.
	 */
	private Bundle savedState = null;
	
	private Service service = null;
	
	protected final StatusListener listener = new StatusListener() {

		@Override 
		public final void onRefresh() {
			final StatusBarManager manager = managerRef != null ? 
					managerRef.get() : null;
			if (manager != null) {
				// Save a new state with the current values.
				final Bundle state = saveState();
				// Grab settings from the manager.
				final boolean 
				accessEnabled = manager.getSettings().isAccessibilityEnabled(),
				cutoutEnabled = manager.getSettings().isCutoutEnabled(),
				rootEnabled = manager.getSettings().isRootEnabled();
				// If the accessibility setting changed...
				if (accessibilityEnabled != accessEnabled) {
					// An accessibility change takes priority. When it is turned off, the
					// notification is cleared before being updated, and the root and cutout checks
					// are skipped for this refresh.
					accessibilityEnabled = accessEnabled;
					if (!accessEnabled)
						AccessibleBarService.clearNotification(service);
					AccessibleBarService.updateNotification(service);
				} 
				// Else, if the cutout mode is unchanged...
				else if (savedState.getBoolean(
						ServiceForegroundCompat.decryptString(""), 
							cutoutEnabled) == cutoutEnabled) {
					// If the root mode changed, update accordingly.
					if (savedState.getBoolean(
							ServiceForegroundCompat.decryptString(""), 
								rootEnabled) != rootEnabled) setRootMode(rootEnabled);
					// Otherwise, recreate the manager.
					else recreateManager(service);
				}
				// The snapshot was taken before the comparisons, so it becomes the baseline for
				// the next refresh whichever branch ran.
				savedState = state;
			}
		}
		
		@Override 
		public final void onValueChanged(final String action) {
			final StatusBarManager manager = managerRef != null ? 
					managerRef.get() : null;

			// languageAction comes from the superclass. Other actions leave everything untouched.
			if (action.contains(languageAction)) {
				if (manager != null) {
					if (manager.getSettings().isActivateEnabled())
						manager.getBarView().setActive(true);
					if (manager.getSettings().isOverlayEnabled() && manager.getSettings().isHaptic())
						manager.refreshWindow();
				}
				barExpanded = true;
			}
		}

		@Override 
		public final void onEnabledChanged(final boolean enabled) {
			final StatusBarManager manager = managerRef != null ? 
					managerRef.get() : null;
			if (manager != null) {
				if (!manager.isStatusBarDetached()) {
					manager.setScreenOn(enabled);
					// A bar collapsed by an earlier disable and never expanded is reactivated, in
					// the same way onValueChanged does it.
					if (barCollapsed && !barExpanded) {
						final StatusBarManager m = managerRef != null ? 
								managerRef.get() : null;
								if (m != null) {
									if (m.getSettings().isActivateEnabled())
										m.getBarView().setActive(true);
									if (m.getSettings().isOverlayEnabled() && m.getSettings().isHaptic())
										m.refreshWindow();
								}
					}
					// On disable, the cover takes over with the bar made non-interactive. Cutout
					// mode also hides and detaches the system status bar.
					if (!enabled) {
						barCollapsed = true;
						if (manager.getSettings().isCoverEnabled()) {
							manager.getBarView().setInteractive(false);
							manager.setCoverVisible(true);
						}
						if (manager.getSettings().isCutoutEnabled()) {
							// Hide the status bar.
							manager.setStatusBarVisibility(View.GONE);
							// Detach status bar.
							manager.detachStatusBar();
						}
					}
				}
			}
		}
		
		@Override 
		public final void onChange() {
			final StatusBarManager manager = managerRef != null ? 
					managerRef.get() : null;
			if (manager != null) {
				if (!manager.isStatusBarDetached()) {
					manager.reattachStatusBar();
					manager.getBarView().collapse();
					manager.getBarView().setActive(false);
					if (manager.getSettings().isCoverEnabled())
						manager.getBarView().setInteractive(true);
					// Make cover disappear.
					manager.setCoverVisible(false);
					// Make status bar appear.
					manager.setStatusBarVisibility(View.VISIBLE);
					if (manager.getSettings() != null) {
						// The outer test already requires haptic, so the type chosen here is
						// always TYPE_SYSTEM_ERROR.
						if (manager.getSettings().isOverlayEnabled() && manager.getSettings().isHaptic())
							manager.reattachWithType(manager.getSettings().isHaptic() ? 
									LayoutParams.TYPE_SYSTEM_ERROR :
									LayoutParams.TYPE_SYSTEM_OVERLAY);
					}
				}
			}
		}
		
	};
	
	public StatusBarController(final Service service) {
		super(service);
		// Hands this class's listener to the superclass, which delivers the callbacks.
		super.listener = listener;
		
		this.service = service;
		
		// Create the status bar manager.
		final StatusBarManager manager = new StatusBarManager(service);
		managerRef = new SoftReference<StatusBarManager>(manager);

		IntegrityChecker.enforceIntegrity(service);
		// The toast is shown and the process is ended at once, so the rest of the constructor does
		// not run.
		if (!manager.getSettings().isTrialActive()) {
			WPToast.createToast(service, 
					service.getString(R.string.trial_ended_title)).show();
			Process.killProcess(Process.myPid());
		}

		// Raising the priority can fail on some devices, and the failure is ignored.
		try { Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO); } catch (final Throwable e) {/**/}

		// Removing the hide broadcast before sending show means receivers that read the sticky
		// state see only show.
		service.removeStickyBroadcast(AccessibleBarService.hideIntent);
		service.sendStickyBroadcast(AccessibleBarService.showIntent);		

		manager.getSettings().setServiceEnabled(true);
		
		accessibilityEnabled = manager.getSettings().isAccessibilityEnabled();
		
		// Enable root mode if it is set.
		if (manager.getSettings().isRootEnabled()) 
			setRootMode(true);
		registerFilter(1); registerFilter(0);
		
		AccessibleBarService.updateNotification(service);
		// Releases the manager built above and attaches views on a fresh one, so the first manager
		// only served to read settings during construction.
		recreateManager(service);
		// Must follow recreateManager so the snapshot reflects the manager that is now live.
		savedState = saveState();
	}
	
	/**
	 * Returns null when the manager is gone. Display mode is stored, but onRefresh reads only
	 * cutout and root.
	 */
	private final Bundle saveState() {
		final StatusBarManager manager = managerRef != null ? managerRef.get() : null;
		if (manager == null) return null;
		final Bundle state = new Bundle();
		state.putBoolean(ServiceForegroundCompat.decryptString(""), 
				manager.getSettings().isAccessibilityEnabled());

		state.putInt(ServiceForegroundCompat.decryptString(""), 
				manager.getSettings().getDisplayMode());
		state.putBoolean(ServiceForegroundCompat.decryptString(""), 
				manager.getSettings().isCutoutEnabled());
		state.putBoolean(ServiceForegroundCompat.decryptString(""), 
				manager.getSettings().isRootEnabled());
		
		return state;
	}

	public final void recreateManager(final Context context) {
		final StatusBarManager oldManager = managerRef != null ? managerRef.get() : null;
		// The old manager is released before the new one is created, so their resources are never
		// held together.
		if (oldManager != null)
			oldManager.release();
		final StatusBarManager manager = new StatusBarManager(context);
		manager.attachViews();
		managerRef = new SoftReference<StatusBarManager>(manager);
	}
	
	public final void shutdown() {
		// Grab manager, stop listeners, get context and release manager's resources.
		final StatusBarManager manager = managerRef != null ? managerRef.get() : null; 
		if (manager != null) {
			manager.getSettings().setServiceEnabled(false);
			final Context sCtx = manager.getContext();
			
			sCtx.removeStickyBroadcast(AccessibleBarService.showIntent);
			sCtx.sendStickyBroadcast(AccessibleBarService.hideIntent);

			// The receiver may not be registered on either target, so each failure is swallowed on
			// its own.
			try {
				context.unregisterReceiver(receiver);
			} catch (final Throwable t) {/**/}
			try {
				broadcaster.unregisterReceiver(receiver);
			} catch (final Throwable t) {/**/}
			
			// Properly shutdown manager.
			manager.release();
			// Finally, release any leaked observables.
			Observers.invalidateAll(manager.getContext().getApplicationContext());

			final NotificationManager nm = (NotificationManager)manager.getContext()
				.getSystemService(ServiceForegroundCompat.decryptString(""));
			// Stops the service's foreground state using the NotificationManager looked up from
			// the manager's context.
			ServiceForegroundCompat.stopForegroundCompat(service, nm);

			// Disable root mode if it is enabled.
			if (manager.getSettings().isRootEnabled())
				setRootMode(false);
		}
	}
	
	public final void refresh() {
		final StatusBarManager manager = managerRef != null ? managerRef.get() : null;
		if (manager != null) manager.initNotificationWatcher();
	}
	
	/**
	 * Returns null once the manager has been collected, so callers must check.
	 */
	public final AppSettings getSettings() {
		final StatusBarManager manager = managerRef != null ? managerRef.get() : null;
		return manager != null ? manager.getSettings() : null;
	}
	
	public final void onAccessibilityEvent(final AccessibilityEvent event) {
		
    	if (managerRef != null)
    		eventManager = managerRef.get();
    	if (eventManager != null)
    		eventManager.onAccessibilityEvent(event);
	}
    
	public final void setRootMode(final boolean enabled) {
		// Make sure root access is available.
		final StatusBarManager ref = managerRef != null ? managerRef.get() : null;
		// Root mode is applied only when the API level is above ECLAIR_MR1 and below
		// ICE_CREAM_SANDWICH. Outside that range the call does nothing and shows no message.
		if (ref != null && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH && 
				Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			// A missing su binary and a refused root request each show their own toast. The shell
			// command runs only when both succeed.
			if (RootUtils.hasSuBinary()) {
				if (RootUtils.requestRootAccess())
					RootUtils.runShellCommand(enabled);
				else WPToast.createToast(ref.getContext(), 
						ref.getContext().getString(R.string.norootaccess)).show();
			} else WPToast.createToast(ref.getContext(), 
					ref.getContext().getString(R.string.noroot)).show();
		}
	}
	
}
