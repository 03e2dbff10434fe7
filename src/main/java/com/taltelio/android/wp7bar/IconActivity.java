package com.taltelio.android.wp7bar;

import broadcast.BroadcastRegistry;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.TextView;

import com.commonsware.cwac.tlv.TouchListView;
import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.app.WPAlertDialog;
import com.taltelio.android.wp7ui.widget.WPTextView;
import theme.Theme;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents an Activity that allows the user to select which status bar icons
 * Should be present in the status bar.
 * @see HomeActivity
 */
@SuppressLint("NewApi")
public final class IconActivity extends ListActivity implements TouchListView.a_2, 
															TouchListView.b_2,
															Animator.AnimatorListener {
	public static final String CLASS_NAME = IconActivity.class.getSimpleName();
	public static final String PACKAGE_NAME = IconActivity.class.getPackage().getName();
	
	private ItemAdapter adapter;
	private static final ArrayList<String> itemKeys = AppSettings.getBooleanKeys();
	private static final ArrayList<String> resetKeys = AppSettings.getIntKeys();
	private AppSettings prefs;
	
	// The activity view that is animating if the activity is animating.
	private View exitingView;
	
	// The listener for the color picker dialog to show.
	private ColorPickerListener pendingColorListener;
	
	private BroadcastRegistry broadcaster;
	
	private final View.OnClickListener resetClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			// Ask the user to confirm removing the 
			// custom color prefs.
			showDialogSafely(1);
		}
	};
	
	// Whether the activity is animating.
	private boolean exitAnimating = false;
	
	/**
	 * The close icon's click event.
	 */
	private final View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			// Close this activity when the close button has
			// been clicked.
			finish();
		}
	};
	
	private DialogInterface.OnClickListener dismissListener
		= new DialogInterface.OnClickListener() {
		
		@Override
		public final void onClick(final DialogInterface dialog,
									final int which) {
			
			// Dismiss the dialog.
			dialog.dismiss();
		}
	};
	
	/**
	 * The onClickListener for the dialog when confirming
	 * icon color reset.
	 */
	private DialogInterface.OnClickListener resetConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public final void onClick(final DialogInterface dialog,
									final int which) {
			
			// Dismiss the dialog.
			dialog.dismiss();
			
			// Reset all of the icon preferences to the default
			// system preferences.
			final int accentColor = prefs.getAccentColor();
			for (final String key : resetKeys) {
				prefs.setInt(key, accentColor);
			}
			
			// Update all views.
			adapter.notifyDataSetChanged();
			notifyStatusChanged();
		}
	};
	
	/**
	 * The icon's click event.
	 */
	private final View.OnClickListener iconClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(final View v) {
			
			if (v.getTag() == null || !(v.getTag() instanceof String)) {
				return;
			}
			final String tag = (String)v.getTag();
			
			int prefColor = prefs.getInt(tag, prefs.getAccentColor());
			
			try {
				removeDialog(0);
			} catch (final Throwable ignored) { }
			
			pendingColorListener = new ColorPickerListener(v);
			showDialogSafely(0);
		}
	};

	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		IntegrityChecker.enforceIntegrity(this);
		
		prefs = AppSettings.getInstance(this);
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.icons_progress);
		final List<String> items = Arrays.asList(getResources().getStringArray(R.array.icons));
		adapter = new ItemAdapter(getBaseContext(),
									new ArrayList<String>(items));
		setListAdapter(adapter);
		
		final ListView lv = getListView();
		
		// Set the reset text click listener.
		findViewById(R.id.reset).setOnClickListener(resetClickListener);
		
		// Remove the dividers from the ListView.
		lv.setDivider(null);
		lv.setDividerHeight(0);
		
		// Set the background color of the ListView and rootview.
		final boolean isPrimaryBar = prefs.isPrimaryBar();
		lv.getRootView().setBackgroundColor(isPrimaryBar ? Color.BLACK 
														: Color.WHITE);
		lv.setBackgroundColor(isPrimaryBar ? Color.BLACK : Color.WHITE);
		
		// Set a flag to aid in animation smoothness.
		lv.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
		lv.setAlwaysDrawnWithCacheEnabled(true);
		
		// If the user is using the dark theme, apply the dark theme
		// to the background and text color.
		final boolean isDarkTheme = prefs.isPrimaryBar();
		if (getListView() != null) {
			final View root = getListView().getRootView();
			if (isDarkTheme) {
				root.setBackgroundColor(Color.BLACK);
				HomeActivity.applyTextColor(root, Color.WHITE);
			}
			else {
				root.setBackgroundColor(Color.WHITE);
				HomeActivity.applyTextColor(root, Color.BLACK);
			}
		}
		
		if (prefs.isAnimationEnabled()) {
			// Create the animation.
			final AnimationSet set = new AnimationSet(true);
			
			// Set the interpolator.
			set.setInterpolator(new DecelerateInterpolator());
			
			// The animation duration (in ms).
			set.setDuration(500);
			
			// The pivot x of the animation.
			final Display display = getWindowManager().getDefaultDisplay();
			final int pivot;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
				final Point p = new Point();
				display.getSize(p);
				pivot = p.x;
			}
			else {
				pivot = display.getWidth();
			}
			final float pivotX = (pivot / 2);
			
			// Create the 3D flip animation.
			final FlipAnimation animation = new FlipAnimation(pivotX);
			
			animation.setFillAfter(true);
			
			// Create the fade in animation.
			final Animation fade = new AlphaAnimation(0.0f, 1.00f);
			
			// Don't reset afterwards.
			fade.setFillAfter(true);
			
			// Add the animations.
			set.addAnimation(animation);
			set.addAnimation(fade);
			
			// Add the animation to the ListView.
			lv.setLayoutAnimation(new LayoutAnimationController(set, 0.22f));
		}
		
		findViewById(R.id.icon).setOnClickListener(closeClickListener);
		
		if (lv instanceof TouchListView) {
			final TouchListView tlv = (TouchListView)lv;
			
			// Set the handlers for this object.
			tlv.a((TouchListView.a_2) this);
			tlv.a((TouchListView.b_2) this);
		}
	}
	/**
	 * Called when the activity starts.
	 */
	@Override
	public final void onStart() {
		super.onStart();
		
		// Start the Flurry session.
		FlurryAgent.onStartSession(this, StatusBarManager.PREF_KEY_CARRIER);
	}
	
	/**
	 * Called when the activity is stopping.
	 */
	@Override
	public final void onStop() {
		super.onStop();
		
		// Stop our Flurry session.
		FlurryAgent.onEndSession(this);
	}
	
	// Called when the animation is over.
	@Override
	public final void onAnimationEnd(final Animator animation) { completeExit(); }
	
	// Called when the animation is repeating.
	@Override
	public final void onAnimationRepeat(final Animator animation) { }
	
	// Called when the animation begins.
	@Override
	public final void onAnimationStart(final Animator animation) {
		exitAnimating = true;
	}
	
	// Called if the animation was canceled.
	@Override
	public final void onAnimationCancel(final Animator animation) { 
		completeExit();
	}
	
	private final void completeExit() {
		// Hide the view that was animating.
		if (exitingView != null) exitingView.setVisibility(View.GONE);
		
		exitAnimating = false;
		super.finish();
		clearPendingTransition(this);
	} 
	
	@SuppressLint("NewApi")
	@Override
	public final void finish() {
		if (exitAnimating || isFinishing()) return;
		
		// Disable animations if the prefs is set to disabled.
		if (prefs == null || !prefs.isAnimationEnabled()) {
			super.finish();
			return;
		}
		
		final ListView lv = getListView();
		
		// Create the animation set.
		final AnimatorSet set = new AnimatorSet();
		set.setDuration(500);
		set.setInterpolator(new AccelerateInterpolator());
		set.addListener(this);
		
		int count = lv.getChildCount();
		
		// Setup the staggered values.
		final int staggerBase = count;
		
		// The percent of "leeway" the animations have in relation
		// to their calculated starting times.
		final float staggerPercent = 0.22f;
		
		 // The delay step of the animation.
		final int animDelay = 500;
		
		// Animate each view.
		while (count-- >= 0) {
			final View v = lv.getChildAt(count);
			if (v == null) continue;
			
			final ObjectAnimator risingAnimator = ObjectAnimator.ofFloat(v, AppSingleton.decryptString(""), 0f, 90.0f);
			
			final ObjectAnimator fallingAnimator = ObjectAnimator.ofFloat(v, AppSingleton.decryptString(""), 1.0f, 0.0f);
			
			// Set the pivot y and reset the rotation y.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				v.setPivotY(0f);
				v.setRotationY(0f);
			}
			else {
				try {
					final AnimatorProxy proxy = AnimatorProxy.wrap(v);
					if (proxy != null) {
						proxy.setPivotY(0f);
						proxy.setRotationY(0f);
					}
				} catch (final Throwable ignored) { }
			}
			
			// Create an animation set for this particular view.
			final AnimatorSet viewSet = new AnimatorSet();
			viewSet.play(risingAnimator).with(fallingAnimator);
			
			// Make certain to hide the view completely afterwards.
			viewSet.addListener(new HideViewAnimatorListener(v));
			
			// The view at position zero is hidden once the exit completes.
			if (count == 0) exitingView = v;
			
			// Set a staggered delay for this view's animation,
			// a percent of the calculated delay time.
			viewSet.setStartDelay((long)(((staggerBase - count) * animDelay) * staggerPercent));
			
			// Add it to the set.
			set.play(viewSet);
		}
		
		// Jumpstart the set of animations.
		set.start();
	}
	
	// A simple AnimatorListener (implements onAnimationEnd) that simply
	// sets a View to GONE.
	private static final class HideViewAnimatorListener implements Animator.AnimatorListener {
		// The view reference.
		private final WeakReference<View> viewRef;
		
		public HideViewAnimatorListener(final View view) {
			// Save a weak reference to the view so that
			// it can garbage collected if necessary.
			viewRef = new WeakReference<View>(view);
		}
		
		@Override
		public final void onAnimationEnd(final Animator animation) {
			// Hide the view after the animation finishes.
			if (viewRef != null && viewRef.get() != null) {
				viewRef.get().setVisibility(View.GONE);
			}
		}
		
		@Override
		public final void onAnimationRepeat(final Animator animation) { }

		@Override
		public final void onAnimationStart(final Animator animation) { } 
		
		@Override
		public final void onAnimationCancel(final Animator animation) { }
	}

	@Override
	public final void onBackPressed() {
		super.onBackPressed();
		clearPendingTransition(this);
	}
	
	/**
	 * Clears the pending transition on a given activity.
	 * Note: This functionality is available in Eclair (SDK 5).
	 * @param a the activity whose pending transition is to be cleared.
	 */
	private static void clearPendingTransition(final Activity a) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ECLAIR) {
			return;
		}
		
		// Clear the pending transition if Eclair is available.
		// Remove activity animations.
		a.overridePendingTransition(0,0);
	}
	
	@Override
	protected final void onListItemClick(final ListView l, final View v, final int position, long id) {
		final String key = itemKeys.get(position);
		final Checkable check = (Checkable)v.findViewById(R.id.item_check);
		
		check.toggle();
		prefs.setBoolean(key, check.isChecked());
		
		notifyStatusChanged();
	}
	
	@Override
	protected final Dialog onCreateDialog(final int id) {
		final WPAlertDialog builder = new WPAlertDialog(this);
		Dialog dialog = builder;
		switch(id) {
			// The color picker dialog.
			case 0:
				if (pendingColorListener == null) {
					dialog = null;
					break;
				}
				
				// The current color of the clicked view's preference.
				final View pickerView = pendingColorListener.viewRef.get();
				final int color;
				if (pickerView == null) {
					color = Color.WHITE;
				}
				else if (pickerView.getTag() != null && pickerView.getTag() instanceof String) {
					final String tag = (String)pickerView.getTag();
					color = prefs.getInt(tag, prefs.getAccentColor());
				}
				else {
					color = Color.WHITE;
				}
				
				dialog = new de.devmil.common.ui.color.a_2(this,
												pendingColorListener,
												color);
				break;
			// The reset confirmation dialog.
			case 1:
				builder.setTitle(R.string.reset);
				
				final WPTextView tv = new WPTextView(this);
				
				tv.setMovementMethod(LinkMovementMethod.getInstance());
				tv.setText(R.string.reset_confirm);
				
				// Set the color depending on whether or not
				// the dark theme is enabled.
				tv.setTextColor(Theme.isDarkTheme() ? 
								Color.WHITE : Color.BLACK);
				
				// Set the text size (corresponds to phone text size).
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
				
				builder.setMessageView(tv);
				
				builder.setPrimaryButton(R.string.cancel_button,
											dismissListener);
				builder.setSecondaryButton(resetConfirmListener);
				break;
		}
		
		return dialog;
	}
	
	/**
	 * Called when a dialog needs to be shown, but if the dialog won't be
	 * shown if the Activity is being finished already.
	 * @param id the dialog id.
	 */
	public final void showDialogSafely(final int id) {
		if (isFinishing()) {
			return;
		}
		showDialog(id);
	}
	
	/**
	 * Notifies the status bar of all the possible changes
	 * in user color preferences.
	 */
	private final void notifyStatusChanged() {
		if (broadcaster == null) {
			broadcaster = BroadcastRegistry.getInstance(this);
		}
		broadcaster.sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
	}
	
	/**
	 * Saves the color picked for the preference key
	 * stored as the given view's tag.
	 */
	private final class ColorPickerListener implements de.devmil.common.ui.color.a_2.a_3 {
		final WeakReference<View> viewRef;
		
		public ColorPickerListener(final View view) {
			// Use a weak reference for the view.
			viewRef = new WeakReference<View>(view);
		}

		@Override public final void a(final int color) {
			final View v = viewRef.get();
			if (v == null || v.getTag() == null || !(v.getTag() instanceof String)) {
				return;
			}
			final String tag = (String)v.getTag();
			
			final int prefColor = prefs.getInt(tag, prefs.getAccentColor());
			if (prefColor != color) {
				// Save the color to the prefs.
				prefs.setInt(tag, color);
				
				// The color for the view is just the new color.
				v.setBackgroundColor(color);
				
				notifyStatusChanged();
			}
		}
	}
	
	/**
	 * Adapter for the icon list items.
	 */
	private final class ItemAdapter extends ArrayAdapter<String> {
		private ArrayList<String> items;
		private final LayoutInflater inflater;

		// Constructor.
		@SuppressWarnings("unchecked")
		public ItemAdapter(final Context context, final ArrayList<String> items) {
			super(context, R.id.item_text, items);
			this.items = items;
			inflater = (LayoutInflater)context.getSystemService(AppSingleton.decryptString(""));
		}

		@Override
		public final View getView(final int position, View v, final ViewGroup parent) {
			final boolean isDarkTheme = prefs.isPrimaryBar();
			
			// The list item.
			final View itemView;
			
			// Inflate the view.
			if (v == null) {
				itemView = inflater.inflate(R.layout.color_item, null);
			} 
			else {
				itemView = v;
			}
			// Set the background color.
			itemView.setBackgroundColor(isDarkTheme ? 
										Color.BLACK : Color.WHITE);
			
			// Get each item in the ListView.
			final String item = items.get(position);
			final String key = itemKeys.get(position);
			final String resetKey = resetKeys.get(position);
			
			// Set the text view graphics.
			//
			// If the text color should be white on black,
			// make it so. Otherwise, use the contrary color.
			final TextView tv = (TextView)itemView.findViewById(R.id.item_text);
			tv.setTextColor(isDarkTheme ? Color.WHITE : Color.BLACK);
			tv.setText(item);
			
			// Set the checked state.
			final Checkable check = (Checkable)itemView.findViewById(R.id.item_check);
			check.setChecked(prefs.getBoolean(key, true));
			
			// Set the background color preference.
			final View iconView = itemView.findViewById(R.id.icon_pref);
			iconView.setTag(resetKey);
			iconView.setBackgroundColor(prefs.getInt(resetKey, prefs.getAccentColor()));
			iconView.setOnClickListener(iconClickListener);
			
			return itemView;
		}
	}
}
