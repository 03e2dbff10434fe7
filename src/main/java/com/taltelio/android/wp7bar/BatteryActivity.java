/*
 * Settings screen that loads stored preferences into a height field, two spinners, a color swatch
 * and up to four toggles, and writes each user change straight back to AppSettings. Most handlers,
 * after saving, send the refresh action through a BroadcastRegistry fetched on first use; several
 * send it only while wide mode is on. When animation is enabled, the content panel starts turned
 * 90 degrees, onAttachedToWindow plays an entry animation, and finish plays an exit animation
 * before calling finishNow, with a flag keeping a second finish from starting another exit.
 */
package com.taltelio.android.wp7bar;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.view.animation.AnimatorProxy;
import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.app.WPAlertDialog;
import com.taltelio.android.wp7ui.widget.WPToggleSwitch;

import broadcast.BroadcastRegistry;
import theme.Theme;

import android.widget.Switch;

public final class BatteryActivity extends WPActivity {

public static final  String				SIMPLE_NAME		= BatteryActivity.class.getSimpleName();
public static final  String				PACKAGE_NAME	= BatteryActivity.class.getPackage().getName();

		   /**
		    * Dialog id passed to showDialog and matched in onCreateDialog; it only has to differ
		    * from any other dialog id this activity uses.
		    */
		   private static final int		DIALOG_COLOR_PICKER	= 1984;
	
		   private   AppSettings			preferences;
		   /**
		    * Stays null until the first handler that sends a refresh fetches it; every later
		    * refresh reuses the same instance.
		    */
		   private   BroadcastRegistry		statusBarEvents;
		   
		   private   View					batteryContent;
		   
		   private   View					enableToggle;
		   private   View					hideBatteryToggle;
		   private   View					animateToggle;
		   private   View					backgroundColorPreference;
		   private   View					batteryTenToggle;
		   
		   private   EditText				heightInput;
		   private   Spinner				positionSpinner;
		   private   Spinner				styleSpinner;
		   
		   /**
		    * Cleared by onLowMemory; once false, finish skips the exit animation even when the
		    * preference enables animation.
		    */
		   private   boolean				animationsEnabled	= true;
		   /**
		    * True while the exit animation runs, so repeated finish calls return early; the
		    * animation end callback clears it.
		    */
		   private   boolean				finishAnimating		= false;
		   private   boolean				finishRequested		= false;
		   
@Override
public void onCreate(final Bundle savedInstanceState) {
	IntegrityChecker.enforceIntegrity(this);
	
	statusBarEnabled = false;
	preferences = AppSettings.getInstance(getApplicationContext());
	
	// Keep the system status bar visible.
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	// Window features must be requested before setContentView, so this comes ahead of
	// super.onCreate and the layout.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	super.onCreate(savedInstanceState);
	
	// isPrimaryBar selects the theme: true means dark, which the block below paints black with
	// white text.
	Theme.setDarkTheme(preferences.isPrimaryBar());
	
	setContentView(R.layout.battery_config);
	batteryContent = findViewById(R.id.root);
	if (Theme.isDarkTheme() && batteryContent != null) {
		batteryContent.setBackgroundColor(Color.BLACK);
		HomeActivity.applyTextColor(batteryContent, Color.WHITE);
	} else if(batteryContent != null) {
		batteryContent.setBackgroundColor(Color.WHITE);
		HomeActivity.applyTextColor(batteryContent, Color.BLACK);
	}
	HomeActivity.setLongClickListener(batteryContent);
	// The field first holds the root view for theming and long-click, then is reassigned to the
	// inner panel that every later animation targets.
	batteryContent = findViewById(R.id.battery_content);
	
	// With animation on, the panel starts rotated 90 degrees about a top pivot so the entry
	// animation can turn it into view; before Honeycomb the NineOldAndroids proxy stands in for
	// the missing view properties, and any failure just leaves the panel unrotated.
	if (preferences.isAnimationEnabled()) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			batteryContent.setRotationY(90);
			batteryContent.setPivotY(0);
		} else {
			try {
				AnimatorProxy animatorProxy = AnimatorProxy.wrap(batteryContent);
				if(animatorProxy != null) {
					animatorProxy.setPivotY(0);
					animatorProxy.setRotationY(90);
				}
			} catch (Throwable ignored) {}
		}
	}
	
	enableToggle					= findViewById(R.id.enable_toggle);
	hideBatteryToggle				= findViewById(R.id.hide_battery_toggle);
	animateToggle					= findViewById(R.id.animate_toggle);
	backgroundColorPreference		= findViewById(R.id.background_color_preference);
	batteryTenToggle				= findViewById(R.id.battery_ten);
	heightInput						= (EditText)findViewById(R.id.height);
	positionSpinner					= (Spinner)findViewById(R.id.position);
	styleSpinner					= (Spinner)findViewById(R.id.style);
	
	final View logoIcon = findViewById(R.id.icon);
	logoIcon.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(final View view) {
			finish();
		}
	});
	
	// The cast throws if the panel is not a ViewGroup; that case is ignored and the drawing cache
	// stays at its default.
	try {
		((ViewGroup)batteryContent).setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);
	} catch (Throwable ignored) {}
	
	heightInput.setTextColor(0xff000000);
	// The field shows the stored update interval as a base-10 integer; the watcher is attached
	// after setText so loading the value does not trigger a save.
	heightInput.setText(Integer.toString(preferences.getUpdateInterval()));
	heightInput.addTextChangedListener(heightWatcher);
	
	
	final ArrayAdapter<CharSequence> styleAdapter = ArrayAdapter.createFromResource(this, R.array.battery_anim_styles, R.layout.simple_spinner_item);
	final ArrayAdapter<CharSequence> positionAdapter = ArrayAdapter.createFromResource(this, R.array.battery_positions, R.layout.simple_spinner_item);
	styleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	positionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
	styleSpinner.setAdapter(styleAdapter);
	positionSpinner.setAdapter(positionAdapter);
	
	// Parallel arrays map spinner rows to stored values: the label at index i stands for
	// values[i].
	final int[]	positionValues	= getResources().getIntArray(R.array.battery_position_values),
				styleValues		= getResources().getIntArray(R.array.battery_anim_style_values);
	
	final int	value		= preferences.getDisplayMode();
	
	int i = 0;
	// Linear search for the stored display mode; if it is absent, i ends at positionValues.length.
	// Example: values {0,1,2} with stored 1 selects row 1.
	for (i = 0; i < positionValues.length && positionValues[i] != value; i++);
	positionSpinner.setSelection(i);
	
	i = 0;
	final int spacingValue = preferences.getSpacing();
	for (i = 0; i < styleValues.length && styleValues[i] != spacingValue; i++);
	styleSpinner.setSelection(i);
	
	// Both listeners return early when the selected value already equals the stored one, so the
	// initial selection causes no write or broadcast.
	positionSpinner.setOnItemSelectedListener(positionListener);
	styleSpinner.setOnItemSelectedListener(styleListener);
	
	backgroundColorPreference.setBackgroundColor(preferences.getIconColor());
	backgroundColorPreference.setOnClickListener(backgroundClickListener);
	
	
	// Each toggle is set only if the layout supplies a Checkable view, from tap-to-hide, snap, top
	// alignment and wide mode respectively.
	if(hideBatteryToggle instanceof Checkable)
		((Checkable)hideBatteryToggle).setChecked(preferences.isTapToHide());
	if(animateToggle instanceof Checkable)
		((Checkable)animateToggle).setChecked(preferences.isSnapEnabled());
	if(batteryTenToggle instanceof Checkable)
		((Checkable)batteryTenToggle).setChecked(preferences.isTopAligned());
	// Checked states are loaded before the change listeners are attached below, so loading fires
	// no handler.
	if (enableToggle instanceof Checkable)
		((Checkable)enableToggle).setChecked(preferences.isWideMode());
	
	// Only a non-Switch compound button gets the enabled or disabled label, mirroring the
	// wide-mode state.
	if (enableToggle instanceof CompoundButton && enableToggle != null && !(enableToggle instanceof Switch))
		((CompoundButton)enableToggle).setText(preferences.isWideMode() ?  R.string.enabled : R.string.disabled);
   		
	if (hideBatteryToggle instanceof CompoundButton)
		((CompoundButton)hideBatteryToggle).setOnCheckedChangeListener(hideBatteryListener);
	
	if (animateToggle instanceof CompoundButton)
		((CompoundButton)animateToggle).setOnCheckedChangeListener(animateListener);
	
	if (batteryTenToggle instanceof CompoundButton)
		((CompoundButton)batteryTenToggle).setOnCheckedChangeListener(batteryTenListener);
	
	// The enable toggle may be a CompoundButton or a WPToggleSwitch; either way it gets the same
	// listener.
	if (enableToggle instanceof CompoundButton)
		((CompoundButton)enableToggle).setOnCheckedChangeListener(enableListener);
	else if(enableToggle instanceof WPToggleSwitch)
		((WPToggleSwitch)enableToggle).setOnCheckedChangeListener(enableListener);
}

/**
 * Paired with onStop, so each started period of the screen forms one Flurry session.
 */
@Override
protected void onStart() {
    super.onStart();
    
    // Start the Flurry session.
    FlurryAgent.onStartSession(this, StatusBarManager.PREF_KEY_CARRIER);
}

@Override
protected void onStop() {
   super.onStop();
   
   // End the Flurry session.
   FlurryAgent.onEndSession(this);          
}

@Override
public void finishNow() {
	super.finishNow();
	// Passing zero for both animations removes the system window transition after closing, whether
	// or not finish already played its own exit.
	overridePendingTransition(0, 0);
}

@Override
public void onAttachedToWindow() {
	super.onAttachedToWindow();
	// No entry animation without preferences or with animation off, matching the condition under
	// which onCreate rotated the panel.
	if (preferences == null || !preferences.isAnimationEnabled())
		return;
	// Both animators run together on the panel for 500 ms with deceleration, one property going
	// from 90 to 0 and the other from 0 to 1.
	final ObjectAnimator flipAnimator = ObjectAnimator.ofFloat(batteryContent, StringCipher.decode(""), new float[] {90, 0});
   	final ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(batteryContent, StringCipher.decode(""), new float[] {0, 1});
   	AnimatorSet animatorSet;
   	animatorSet = new AnimatorSet();
   	animatorSet.setDuration(500);
   	animatorSet.setInterpolator(new DecelerateInterpolator());
   	animatorSet.playTogether(fadeAnimator, flipAnimator);
   	animatorSet.start();
}

public void onLowMemory() {
	// Affects only the exit animation in finish for the rest of this instance; the entry animation
	// does not read this flag.
	animationsEnabled = false;
	super.onLowMemory();
}

@Override
public void finish() {
	// Returns early if an exit is already animating or the activity is finishing, so repeated logo
	// taps or back presses start only one exit.
	if (finishAnimating || isFinishing()) return;
	finishRequested = true;
	// With animation allowed, the values run reversed (0 to -90 and 1 to 0) over 500 ms with
	// acceleration, and closing waits for the end callback; otherwise the activity closes at once.
	if(animationsEnabled && (preferences != null && preferences.isAnimationEnabled())) {
	    	final ObjectAnimator flipAnimator = ObjectAnimator.ofFloat(batteryContent, StringCipher.decode(""), new float[] {0, -90});
	    	final ObjectAnimator fadeAnimator = ObjectAnimator.ofFloat(batteryContent, StringCipher.decode(""), new float[] {1, 0});
	    	AnimatorSet animatorSet;
	    	// Only the flip animator has the end listener; both share the set's duration, so they
	    	// end together.
	    	flipAnimator.addListener(new AnimatorListenerAdapter(){
	    					@Override
							public void onAnimationEnd(final Animator animation) {
	    						finishAnimating = false;
								batteryContent.setVisibility(View.GONE);
								finishNow();
							}
						});
	    	animatorSet = new AnimatorSet();
	    	animatorSet.setDuration(500);
	    	animatorSet.setInterpolator(new AccelerateInterpolator());
	    	animatorSet.playTogether(fadeAnimator, flipAnimator);
	    	animatorSet.start();
	    	// Set after start; it blocks further finish calls until the end callback clears it.
	    	finishAnimating = true;
	} else super.finishNow();
}

@Override
protected Dialog onCreateDialog(final int dialogId) {
    // Unknown ids fall through and return this plain WPAlertDialog.
    Dialog dialog = new WPAlertDialog(this);
    switch(dialogId) {
    case DIALOG_COLOR_PICKER:
    	// Constructed with colorListener and the stored icon color as its arguments.
    	dialog = new de.devmil.common.ui.color.a_2(this, colorListener, preferences.getIconColor());
    	break;
    default:
        break;
    }
    return dialog;
}

public void showColorPicker() {
	// On a live activity showDialog builds the dialog through onCreateDialog the first time and
	// reuses it afterwards.
	if(isFinishing()) return;
	showDialog(DIALOG_COLOR_PICKER);
}

//--------------------------------------- Listeners --------------------------------------------------

//----------------------------- Field Listeners -----------------------------------

private final TextWatcher heightWatcher = new TextWatcher() {
	@Override
	public void afterTextChanged(final Editable s) {
		try {
			// Reads the field rather than s; empty or non-numeric text makes parseInt throw, and
			// the catch swallows it so nothing is saved. Example: text 15 over stored 10 saves 15
			// and, in wide mode, sends one refresh.
			final int value = Integer.parseInt(heightInput.getText().toString(), 10);
			if (value == preferences.getUpdateInterval())
				return;
			preferences.setUpdateInterval(value);
			if(preferences.isWideMode()) {
				if(statusBarEvents == null) statusBarEvents = BroadcastRegistry.getInstance(BatteryActivity.this);
				statusBarEvents.sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
			}
		} catch (Throwable t) {}
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {}
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}
};

//---------------------------- Color Picker -----------------------------

private final de.devmil.common.ui.color.a_2.a_3 colorListener = new de.devmil.common.ui.color.a_2.a_3() {
	@Override
	public final void a(final int color) {
		// Picking the stored icon color does nothing; any other color repaints the swatch, is
		// saved through setOpacity, and sends a refresh in wide mode.
		if (color == preferences.getIconColor())
			return;
		if(backgroundColorPreference != null)
			backgroundColorPreference.setBackgroundColor(color);
		preferences.setOpacity(color);
		
		if(preferences.isWideMode()) {
			if(statusBarEvents == null) statusBarEvents = BroadcastRegistry.getInstance(BatteryActivity.this);
			statusBarEvents.sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
		}
	}
};

private final View.OnClickListener backgroundClickListener = new View.OnClickListener() {
	@Override
	public void onClick(final View view) {
		showColorPicker();
	}
};

//-------------------------------- Item Selected ------------------------------------

public final class StyleSelectionListener implements AdapterView.OnItemSelectedListener {
	@Override
	public final void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		// Settings come from the adapter view's context, not the preferences field; the spinner's
		// text is recolored to match the theme chosen by isPrimaryBar.
		final Context context = adapterView.getContext();
		final AppSettings settings = AppSettings.getInstance(context);
		HomeActivity.applyTextColor(adapterView, settings.isPrimaryBar() ? Color.WHITE : Color.BLACK);
		
		final int[] styleValues = context.getResources().getIntArray(R.array.battery_anim_style_values);

		// A position past the end of the values array changes nothing.
		if (styleValues.length <= position) return;
		if (settings.getSpacing() == styleValues[position]) return;
		settings.setSpacing(styleValues[position]);
		
		if(settings.isWideMode()) {
			if(statusBarEvents == null) statusBarEvents = BroadcastRegistry.getInstance(BatteryActivity.this);
			statusBarEvents.sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
		}
	}

	@Override
	public void onNothingSelected(final AdapterView adapterView) {}
}
/**
 * Created along with the activity, so the instance exists when onCreate attaches it.
 */
public final StyleSelectionListener	styleListener	= new StyleSelectionListener();

public final class PositionSelectionListener implements AdapterView.OnItemSelectedListener {
	@Override
	public final void onItemSelected(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		final Context				context		= adapterView.getContext();
		final AppSettings			settings	= AppSettings.getInstance(context);
		
		HomeActivity.applyTextColor(adapterView, settings.isPrimaryBar() ? Color.WHITE : Color.BLACK);
		
		final int[]					positions	= context.getResources().getIntArray(R.array.battery_position_values);

		// A position with no matching value is ignored, as in the style listener.
		if (positions.length <= position) return;
		if (settings.getDisplayMode() == positions[position]) return;
		
		settings.setDisplayMode(positions[position]);
		
		if (settings.isWideMode()) {
			if(statusBarEvents == null) statusBarEvents = BroadcastRegistry.getInstance(BatteryActivity.this);
			statusBarEvents.sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
		}
	}

	@Override
	public void onNothingSelected(final AdapterView adapterView) {}
}
public final PositionSelectionListener				positionListener	= new PositionSelectionListener();

//------------------------- Buttons --------------------------------

private final DialogInterface.OnClickListener		dismissListener			= new DialogInterface.OnClickListener() {
	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		// Used for any button: it only closes the dialog.
		dialog.dismiss();
	}
};

private final CompoundButton.OnCheckedChangeListener hideBatteryListener	= new CompoundButton.OnCheckedChangeListener() {
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Saves the snap setting and, unlike the other toggles, sends no refresh.
		preferences.setSnapEnabled(isChecked);
	}
};

private final CompoundButton.OnCheckedChangeListener animateListener		= new CompoundButton.OnCheckedChangeListener() {
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Saves wide mode; a refresh goes out only when it was switched on, since the check reads
		// the value just stored.
		preferences.setWideMode(isChecked);
		if(preferences.isWideMode()) {
			if(statusBarEvents == null) statusBarEvents = BroadcastRegistry.getInstance(BatteryActivity.this);
			statusBarEvents.sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
		}
	}
};

private final CompoundButton.OnCheckedChangeListener batteryTenListener		= new CompoundButton.OnCheckedChangeListener() {
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		preferences.setRightAligned(isChecked);
		// Sends a refresh whether or not wide mode is on.
		if(statusBarEvents == null) statusBarEvents = BroadcastRegistry.getInstance(BatteryActivity.this);
		statusBarEvents.sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
	}
};

private final CompoundButton.OnCheckedChangeListener enableListener			= new CompoundButton.OnCheckedChangeListener() {
	@Override
	public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		// Saves through setSpacingEnabled and relabels a non-Switch button, then always sends a
		// refresh.
		preferences.setSpacingEnabled(isChecked);
		if(enableToggle instanceof CompoundButton && enableToggle != null && !(enableToggle instanceof Switch))
			((CompoundButton)enableToggle).setText(isChecked ?  R.string.enabled : R.string.disabled);
		if(statusBarEvents == null) statusBarEvents = BroadcastRegistry.getInstance(BatteryActivity.this);
		statusBarEvents.sendBroadcast(new Intent(StatusBarEventManager.refreshAction));
	}
};


}
