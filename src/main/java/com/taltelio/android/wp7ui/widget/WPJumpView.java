package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;

import java.util.Random;

import anim.Rotate3dAnimation;
import theme.Theme;

public class WPJumpView extends ViewGroup {
	public static final String
	// Set string names.
	simpleName = WPJumpView.class.getSimpleName(),
	packageName = WPJumpView.class.getPackage().getName();

	/****** ANIMATORS ******/
	private static final AccelerateInterpolator accelerateInterpolator =
		new AccelerateInterpolator(0.7f);

	private static final DecelerateInterpolator decelerateInterpolator =
		new DecelerateInterpolator(0.7f);
	/****** *****/


	private static final Random random = new Random();


	/** Animation and window listeners. **/
	final JumpAnimationListener animationHandler;

	// The jump listener.
	private JumpListener listener;


	// Is System Log outputting enabled?
	private static final boolean loggable =
		Log.isLoggable(simpleName, Log.VERBOSE);

	/**
	 * A list of the default properties used for WPJumpView.
	 */
	private int
	    itemColor = Theme.getAccentColor(),
	    offset = 0,
	    mode = 0;

	// Animate this view in?  In and out?
	private boolean
		animated = true,
		keysLocked = false,
		busy = false,
		showItems = false,

		// Set once an item has been picked.
		animationFinished = false;

	// Window flags, with hardware acceleration from Honeycomb on.
	private final static int flags = Build.VERSION.SDK_INT >=
		Build.VERSION_CODES.HONEYCOMB ? 21758306 : 4981090;

	public WPJumpView(Context c, AttributeSet a) {
		super(c, a);

		loadAttributes(a);

		animationHandler = new JumpAnimationListener(getContext(), this);

		addItems();
	} public WPJumpView(Context c, AttributeSet a, int style) {
		super(c, a);

		loadAttributes(a);

		animationHandler = new JumpAnimationListener(getContext(), this);

		addItems();
	}

	// Load view attributes from an attribute set.
	private void loadAttributes(AttributeSet a) {
		animated = a.getAttributeBooleanValue(Resources.decode(""),
			Resources.decode(""), animated);

		setItemColor(a.getAttributeIntValue(Resources.decode(""),
			Resources.decode(""), itemColor));

		offset = a.getAttributeIntValue(Resources.decode(""),
			Resources.decode(""), offset);

		// Send a view invalidate.
		postInvalidate();
	}

	private final static String[] keyLabels = new String[] {
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode(""),
		Resources.decode("")
	};

	private void addItems() {
		if(showItems && mode == 0) {
			// Fill the menu items.
			final LayoutParams params =
				new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			int l = keyLabels.length,
				i = 0;

			WPTextView key;
			for(;i < l; i++) {
				key = new WPTextView(getContext());
				key.setBackgroundColor(itemColor);
				key.setText(keyLabels[i]);

				// Bind the Character tag to each another item.
				key.setTag(Character.valueOf(keyLabels[i].charAt(0)));

				// Bind the listener.
				key.setOnClickListener(itemClickListener);
				key.setTextColor(Color.WHITE);
				key.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36.0f);
				key.setGravity(Gravity.LEFT | Gravity.BOTTOM);
				key.setSingleLine();
				key.setPadding(3, 0, 3, 3);
				addView(key, params);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Determine the orientation.
		final boolean lscape =
			getContext().getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE;

		final int
			// Get the total # of views.
			children = getChildCount(),

			// Grab the phone dimensions.
			width = getWidth(),
			height = getHeight();

		if(mode == 0) {
			final int
				// Number of columns.
				cols = lscape ? 7 : 4,
				// Number of rows.
				rows = lscape ? 4 : 7,

				// Determine the column width, and the row height.
				colWidth = (width / cols) - 12,
				rowHeight = (height / rows) - 12;

			// The initial offsets.
			int
				currX = 9,
				currY = 9;

			// i = position,
			// child = current child
			View child;

			for(int i = 0; i < children; i++) {
				child = getChildAt(i);

				if(child.getVisibility() == View.GONE)
					continue;


				// Start a new row.
				if(i > 0 && i % cols == 0) {
					currX = 9; // reset x
					currY += rowHeight + 9;
				}

				child.layout(currX, currY, currX + colWidth, currY + rowHeight);

				// Start animations.
				if(animated) {
					final Rotate3dAnimation a = new Rotate3dAnimation(90, 0, true);
					a.setDuration(animationDuration);
					a.setInterpolator(decelerateInterpolator);
					child.setAnimation(a);
				}

				currX += colWidth + 9; // increment by that offset
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		// Super.
		super.onSizeChanged(w, h, oldW, oldH);
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		// Super.
		super.onMeasure(widthSpec, heightSpec);
	}

	private final OnClickListener itemClickListener =
		new OnClickListener() {
			@Override
			public final void onClick(View v) {
				if(listener != null) {
					animationFinished = true;

					// Hand on the letter of the picked item.
					listener.onJump(v.getTag().toString().charAt(0));
				}

				// Now remove the overlay from the window.
				animateOut();
			}
		};

	private int animationDuration = 200;

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		// handle the event.
		boolean handled = false;

		if(!keysLocked) {
			if(e.getRepeatCount() == 0 && e.getAction() == KeyEvent.ACTION_DOWN) {
				int keyCode = e.getKeyCode();

				// Press any menu item button to start the animation.
				switch(keyCode) {
					// Hardware back button.
					case KeyEvent.KEYCODE_BACK:
					    animateOut();
					    handled = true;
					break;

					case KeyEvent.KEYCODE_A:
					case KeyEvent.KEYCODE_B:
					case KeyEvent.KEYCODE_C:
					case KeyEvent.KEYCODE_D:
					case KeyEvent.KEYCODE_E:
					case KeyEvent.KEYCODE_F:
					case KeyEvent.KEYCODE_G:
					case KeyEvent.KEYCODE_H:
					case KeyEvent.KEYCODE_I:
					case KeyEvent.KEYCODE_J:
					case KeyEvent.KEYCODE_K:
					case KeyEvent.KEYCODE_L:
					case KeyEvent.KEYCODE_M:
					case KeyEvent.KEYCODE_N:
					case KeyEvent.KEYCODE_O:
					case KeyEvent.KEYCODE_P:
					case KeyEvent.KEYCODE_Q:
					case KeyEvent.KEYCODE_R:
					case KeyEvent.KEYCODE_S:
					case KeyEvent.KEYCODE_T:
					case KeyEvent.KEYCODE_U:
					case KeyEvent.KEYCODE_V:
					case KeyEvent.KEYCODE_W:
					case KeyEvent.KEYCODE_X:
					case KeyEvent.KEYCODE_Y:
					case KeyEvent.KEYCODE_Z:
						if(listener != null) {
							listener.onJump(keyLabels[1 +
								(keyCode - KeyEvent.KEYCODE_A)].charAt(0));
						}

						// Now remove the overlay from the window.
						animateOut();
						handled = true;
					break;
				}
			}

			if(handled)
				return true;

			return super.dispatchKeyEvent(e);
		}

		return true;
	}

	// Animate the jump menu out.
	public final void animateOut() {
		final int
			children = getChildCount(),
			width = getWidth();

		View v;
		Animation a;

		// Used to track the view rotation.
		final float pivot = 90f;

		// If no animation (or no item to carry one), just remove this view out of luck.
		if(!animated || children == 0)
		    { animationHandler.removeFromWindow(); return; }

		for(int i = 0; i < children; i++) {
			v = getChildAt(i);

			// Set an animation. Y-rotation.
			a = new Rotate3dAnimation(0, -pivot, false);
			a.setDuration(animationDuration);
			a.setInterpolator(accelerateInterpolator);

			// Add a listener to the first animation.
			if(i == 0) a.setAnimationListener(animationHandler);

			// Start the animation.
			v.setAnimation(a);
		}

		invalidate();
	}

	// Clear the busy state.
	public final void clearBusy() {
		busy = false;
	}

	public final void enableKeys() {
		keysLocked = false;
	}

	/** Sets the listener told which letter the user picked. */
	public final void setJumpListener(JumpListener l) {
		listener = l;
	}

	/** Shows the letter tiles (built once). */
	public final void setShowItems(boolean show) {
		showItems = show;
		if(getChildCount() == 0) addItems();
	}

	// Set the background color.
	private void setItemColor(int i) {
		itemColor = i;
		postInvalidate();
	}

	@Override
	public Parcelable onSaveInstanceState() {
		Bundle bundle = new Bundle();

		bundle.putParcelable(Resources.decode(""),
			super.onSaveInstanceState());

		bundle.putBoolean(Resources.decode(""), animated);
		bundle.putInt(Resources.decode(""), itemColor);

		return bundle;
	}

	@Override
	public void onRestoreInstanceState(Parcelable state) {
		Bundle bundle = (Bundle) state;

		super.onRestoreInstanceState(bundle.getParcelable(Resources.decode("")));

		animated = bundle.getBoolean(Resources.decode(""));
		setItemColor(bundle.getInt(Resources.decode("")));
	}

	// WPJumpListener animation handler class.
	static private final class JumpAnimationListener
		implements Animation.AnimationListener {

		// Activity context.
		private final Context context;

		// Animating out.
		private boolean animating =
			false;

		// View class and Window manager.
		private final WPJumpView view;
		private final WindowManager
			windowManager;

		JumpAnimationListener(Context c, WPJumpView v) {
			context = c;
			view = v;

			// Retrieve Window Manager service.
			windowManager = (WindowManager)
				context.getSystemService(Resources.decode(""));
		}

		// Handle animation end, and remove view from window.
		@Override
		public final void onAnimationEnd(Animation a) {
		    view.enableKeys();
			view.clearBusy();

		    // Remove from window.
		    removeFromWindow();
		}

		@Override
		public final void onAnimationRepeat(Animation a) {}

		@Override
		public final void onAnimationStart(Animation a) {
		    // Enable keyboard.
		    view.enableKeys();
		}

		// Remove the view from window.
		public final void removeFromWindow() {
			// Remove the view from the window.
			windowManager.removeView(view);
		}
	}

	// Jump view listener interface.
	public static interface JumpListener {
		void onJump(char letter);
	}
}
