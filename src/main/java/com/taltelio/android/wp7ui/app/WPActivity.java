/*
 * Base activity that routes Back and Menu keys to a menu controller and an action overlay, wraps
 * starting and finishing in optional exit and enter animations, and sends a state broadcast when
 * it starts and pauses. While animations are enabled, startActivityForResult and finish only
 * record what is pending and start exitAnimation; onAnimationEnd later performs the recorded
 * finish or launch with system transitions turned off. Across a configuration change the open menu
 * and overlay are stored in an ActivityState, read back in onStart and reopened once the window is
 * attached. On a finishing pause, each status monitor that reports itself initialized is
 * invalidated when statusBarEnabled is set.
 */
package com.taltelio.android.wp7ui.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.taltelio.android.wp7ui.statusbar.BatteryMonitor;
import com.taltelio.android.wp7ui.statusbar.BluetoothStatus;
import com.taltelio.android.wp7ui.statusbar.ClockStatus;
import com.taltelio.android.wp7ui.statusbar.LanguageStateMonitor;
import com.taltelio.android.wp7ui.statusbar.LocationStateMonitor;
import com.taltelio.android.wp7ui.statusbar.RingerStateMonitor;
import com.taltelio.android.wp7ui.statusbar.SignalStrengthMonitor;
import com.taltelio.android.wp7ui.statusbar.Observers;
import com.taltelio.android.wp7ui.statusbar.WifiStatusMonitor;

import java.util.ArrayList;

import controllers.ActionOverlay;
import controllers.MenuController;
import theme.Theme;

public class WPActivity
		extends Activity
		implements GestureDetector.OnGestureListener,
		Animation.AnimationListener,
		ActionOverlay.OverlayListener,
		MenuController.MenuListener {
	public static final String TAG = WPActivity.class.getSimpleName();
	private VolumeHandler volumeHandler;
	private MenuController menuController;
	private ActionOverlay overlayController;
	private final Handler handler = new Handler();
	private int lastTouchX = -1, lastTouchY = -1;
	/** View of this {@code WPActivity} that runs the transition animations. */
	private View contentView;
	private Animation enterAnimation, exitAnimation;
	/**
	 * When false, start and finish go straight to Activity; when true, contentView, enterAnimation
	 * and exitAnimation must be non-null.
	 */
	private boolean animationsEnabled = false;
	/**
	 * Set from onAnimationStart to onAnimationEnd; start and finish requests arriving meanwhile
	 * are dropped, not queued.
	 */
	private boolean animating = false;
	/**
	 * startPending and finishPending tell onAnimationEnd what to do next; finishPending is checked
	 * first.
	 */
	private boolean startPending = true;
	/**
	 * When false, key dispatch and the options menu fall back to normal Activity behavior.
	 */
	private boolean keysIntercepted = true;
	public boolean statusBarEnabled = true;
	private boolean finishPending = false;
	private Intent pendingIntent;
	private int pendingRequestCode;
	/**
	 * Filled in onStart from the retained object and cleared in onAttachedToWindow, so it is
	 * applied once.
	 */
	private ActivityState restoredState;

  /**
   * Later key and lifecycle callbacks dereference both controllers, so they must be built here.
   */
  @Override public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      volumeHandler = new VolumeHandler(this);
      Theme.load();
      menuController = new MenuController(this);
      menuController.setListener(this);
      overlayController = new ActionOverlay(this);
      overlayController.setListener(this);
  }
  
  /**
   * Extras carry the attached flag, the current theme and this package's name.
   */
  private final void sendStateBroadcast(boolean attached) {
		Intent i = new Intent(StringDecoder.decode(""));
		i.putExtra(StringDecoder.decode(""), attached);
		i.putExtra(StringDecoder.decode(""), Theme.get());
		i.putExtra(StringDecoder.decode(""), getPackageName());
		sendBroadcast(i);
  }

  public boolean dispatchKeyEvent(KeyEvent event) {
  	if ( !keysIntercepted ) {
  		return super.dispatchKeyEvent(event);
  	} else {
  		boolean dismissed = false;
  		// Only the first, non-repeated Back press closes the overlay, the menu, or both, and is
  		// consumed; otherwise the event continues to onKeyDown, which finishes the activity.
  		if ( event.getRepeatCount() == 0 ) {
  			if ( event.getAction() == KeyEvent.ACTION_DOWN ) {
  				switch( event.getKeyCode() ) {
  					case KeyEvent.KEYCODE_BACK:
  						if ( overlayController.isShowing() ) {
  							overlayController.hide();
    						dismissed = true;
    					}
  						if ( menuController.isShowing() ) {
  							menuController.hide();
  							dismissed = true;
  						}
  					break;
  				}
  			}
  		}
  		
  		if ( !dismissed ) return super.dispatchKeyEvent(event);
  		return true;
  	}
  }
  
  public boolean onPrepareOptionsMenu(Menu menu) {
  	if ( !keysIntercepted ) {
  		return super.onPrepareOptionsMenu(menu);
  	} else {
  		// Returning false keeps the system menu hidden; each Menu press toggles the custom menu
  		// instead.
  		menuController.toggle();
  		return false;
  	}
  }

	/** Implementation of the {@link GestureDetector.OnGestureListener}. */
	public void onLongPress(MotionEvent e) {}

	public final void closeMenu() { menuController.hide(); }
	public boolean onDown(MotionEvent e) { return false; }
	public boolean onFling(MotionEvent e1, MotionEvent e2, float xVel, float yVel) { return false; }
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) { return false; }
	public void onShowPress(MotionEvent e) {}
	public boolean onSingleTapUp(MotionEvent e) { return false; }
	
	/** Activity animation overrides. */
	public void startActivity(Intent intent) { startActivityForResult(intent, -1); }
	public void startActivityForResult(Intent intent, int requestCode) {
		if ( (!animating) && (!this.isFinishing()) ) {
			finishPending = false;
			startPending = true;
			// The intent and request code are saved and launched from onAnimationEnd once
			// exitAnimation ends.
			if ( animationsEnabled ) {
				pendingIntent = intent;
				pendingRequestCode = requestCode;
				contentView.startAnimation(exitAnimation);
			} else {
				super.startActivityForResult(intent, requestCode);
			}
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch ( keyCode ) {
			case KeyEvent.KEYCODE_BACK:
				// Back is consumed on every event but finishes only on the first, so holding Back
				// finishes once.
				if (event.getRepeatCount() == 0) {
					finish();
				}
				handled = true;
		}

		if (!handled)
			handled = super.onKeyDown(keyCode, event);
		return handled;
	}

	/**
	 * Skips the animation and the animating guard.
	 */
	public void finishNow() { super.finish(); }
	public void finish() {
		if ( (!animating) && (!this.isFinishing()) ) {
			// Set even without animations, so a later onAnimationEnd takes the finish branch.
			finishPending = true;
			if ( !animationsEnabled ) {
				super.finish();
			} else {
				contentView.startAnimation(exitAnimation);
			}
		}
	}
	
	public static final class ActivityState {
		boolean menuWasOpen;
		boolean scrollWasOpen;
		float scrollPosition;
	}
	
	public Object onRetainNonConfigurationInstance() {
		ActivityState state = new ActivityState();
		// The values returned by dismiss are kept as the was-open flags; the scroll position is
		// read before the overlay is dismissed.
		state.menuWasOpen = menuController.dismiss();
		state.scrollPosition = overlayController.getScrollPosition();
		state.scrollWasOpen = overlayController.dismiss();
		return state;
	}
	
	protected void onStart() {
		sendStateBroadcast(true);
		Object o = getLastNonConfigurationInstance();
		// Any retained object marks a configuration restart, which skips the enter animation.
		boolean startedByForce = (o != null);
		if ((animationsEnabled)&&(!startedByForce)) {
			if ( enterAnimation != null ) {
				// Cleared so that when the enter animation ends, onAnimationEnd launches nothing
				// and only resets flags.
				startPending = false;
				contentView.startAnimation(enterAnimation);
			}
		} if (o instanceof ActivityState) {
			restoredState = (ActivityState)o;
		}
		super.onStart();
	}
	
	protected void onPause() {
		super.onPause();
		sendStateBroadcast(false);
		if ( this.isFinishing() ) {
			menuController.dismiss();
			overlayController.dismiss();
			// Only monitors reporting isInitialized are fetched, then each is invalidated.
			if ( statusBarEnabled ) {
				Context c = getApplicationContext();
				ArrayList<Observers> invalidated = new ArrayList<Observers>();
				if ( BatteryMonitor.isInitialized() )
					invalidated.add(BatteryMonitor.getInstance(c));
				if ( BluetoothStatus.isInitialized() )
					invalidated.add(BluetoothStatus.getInstance(c));
				if ( SignalStrengthMonitor.isInitialized() )
					invalidated.add(SignalStrengthMonitor.getInstance(c));
				if ( RingerStateMonitor.isInitialized() )
					invalidated.add(RingerStateMonitor.getInstance(c));
				if ( ClockStatus.isInitialized() )
					invalidated.add(ClockStatus.getInstance(c));
				if ( WifiStatusMonitor.isInitialized() )
					invalidated.add(WifiStatusMonitor.getInstance(c));
				if ( LanguageStateMonitor.isInitialized() )
					invalidated.add(LanguageStateMonitor.getInstance(c));
				if ( LocationStateMonitor.isInitialized() )
					invalidated.add(LocationStateMonitor.getInstance(c));
				
				for (Observers statusObservable : invalidated)
					if ( statusObservable != null )
						statusObservable.invalidate();
			}
		}
	}
	
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		ActionOverlay.prepare();
		if ( restoredState != null ) {
			// The overlay is reopened at its saved scroll position before the menu is reopened.
			if ( restoredState.scrollWasOpen ) {
				overlayController.show(restoredState.scrollPosition);
			}
		}
		if ( restoredState != null ) {
			if ( restoredState.menuWasOpen ) {
				menuController.show();
			}
		}
		
		if ( restoredState != null ) restoredState = null;
	}

	public void onLowMemory() {
		// Null out animation references, disable animations.
		contentView = null;
		enterAnimation = exitAnimation = null;
		// With animations off, start and finish no longer touch the nulled view or animations.
		animationsEnabled = false;
		super.onLowMemory();
	}
	
	public void onAnimationEnd(Animation animation) {
		if ( finishPending ) {
			finishPending = false;
			animating = false;
			super.finish();
			overridePendingTransition(0, 0);
		} else {
			if ( startPending ) {
				// The launch and finish both set transitions to none, so only this activity's own
				// animation is seen.
				pendingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				super.startActivityForResult(pendingIntent, pendingRequestCode);
				overridePendingTransition(0, 0);
			}
			startPending = false;
			finishPending = false;
			animating = false;
		}
	}
	
	public void onAnimationRepeat(Animation animation) {}
	
	public void onAnimationStart(Animation animation) { animating = true; }
}
