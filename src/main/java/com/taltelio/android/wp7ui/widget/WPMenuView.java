/*
 * A full-screen menu panel: an outer LinearLayout filled with the theme background centers one
 * inner LinearLayout that holds Icon children, and it paints three small dots along one edge. The
 * panel and each Icon read the default display's rotation through currentOrientation. In the 90
 * and 270 degree rotations the icon row becomes a column, and each Icon puts its drawable on the
 * matching side. Icon keeps a normal and a pressed drawable resource and swaps between them during
 * touches. Layout orientation is fixed at construction, while onDraw reads the rotation again on
 * every draw.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.LinearLayout;
import theme.Theme;

public class WPMenuView extends LinearLayout {
	public static final String TAG = WPMenuView.class.getSimpleName();
	
	/* Paint object used for drawing the three menu dots. */
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	private final int gapPx, width100Px, width150Px, width200Px,
	longDelay, shortDelay;
    
	/* True if key down events are swallowed while disabled. */
	private boolean keyBlocked = false;
    
	private boolean keyDispatching = false;
	
	/**
	 * Inner row or column that receives every Icon from addIcon; because it is focusable and
	 * clickable, it, not the outer panel, holds focus and consumes taps.
	 */
	private LinearLayout container;
	
	/**
	 * Cached lazily by dpToPx on its first call and reused afterward; both stay null until dpToPx
	 * first runs.
	 */
	private Resources resources;
	
	private DisplayMetrics displayMetrics;
	
    private int activeIndex = -1;
    
    private final Handler handler = new Handler();
    
    private final Rect bounds = new Rect();
    private final Rect clipRect = new Rect();
    
    public WPMenuView(Context ctx) {
    	this(ctx, null);
    }
	
	public WPMenuView(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);
		
		final float scale = ctx.getResources().getDisplayMetrics().density;
		
		gapPx = (int) (6 * scale + 0.5f);
		
		width100Px = (int) (100 * scale + 0.5f);
		width150Px = (int) (150 * scale + 0.5f);
		width200Px = (int) (200 * scale + 0.5f);
		
		longDelay = (int) (2000 * scale + 0.5f);
		shortDelay = (int) (1000 * scale + 0.5f);
		
		initView();
	}
	
	private void initView() {
		setBackgroundColor(Theme.isDark() ? Theme.darkBackgroundColor : Theme.lightBackgroundColor);
		setLayoutParams(new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		container = new LinearLayout(getContext());
		
		// Rotations 90 and 270 stack icons vertically; 0, 180 and any other value lay them out
		// horizontally.
		int orientation = currentOrientation(getContext());
		container.setOrientation((orientation == Surface.ROTATION_90
				|| orientation == Surface.ROTATION_270) ?
						LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
		
		setGravity(Gravity.CENTER);
		container.setGravity(Gravity.CENTER);
		
		container.setFocusable(true);
		container.setFocusableInTouchMode(true);
		
		// Consume touch/click events so that the event doesn't
		// get passed down to the view under us.
		container.setClickable(true);
		
		// Finally, add the container.
		addView(container);
	}
	
	/**
	 * Icons go into the inner container, not this view, so they follow its orientation and
	 * centering.
	 */
	public final void addIcon(Icon btn) {
		container.addView(btn);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Paint settings are reapplied on each draw, so a theme change shows on the next redraw.
		paint.setColor(Theme.isDark() ? Color.WHITE : Color.BLACK);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStyle(Paint.Style.FILL);
		
		final int orientation = currentOrientation(getContext());
		
		// Each branch draws three dots of radius 4, spaced 16 px apart along one edge; rotation
		// values outside the four cases draw no dots.
		switch (orientation) {
		case Surface.ROTATION_90: {
			final float x = dpToPx(16);
			
			// Example: with a height of 800 the column starts 15% down at 120, giving dots at y =
			// 120, 136 and 152, 16 px from the left edge.
			final float starty = dpToPx(getHeight() * 0.15f);
			
			for (int i = 0; i < 3; i++) {
				canvas.drawCircle(
						x,
						starty + (i * 16),
						4.0f, // Radius.
						paint);
			}
		} break;
			
		case Surface.ROTATION_180:
		case Surface.ROTATION_0: {
			final float y = dpToPx(16);
			
			// Example: with a width of 480 the row starts at 408, and the dots sit at x = 408, 424
			// and 440, 16 px below the top.
			final float startx = dpToPx(getWidth() * 0.85f);
			
			for (int i = 0; i < 3; i++) {
				canvas.drawCircle(
						startx + (i * 16),
						y,
						4.0f, // Radius.
						paint);
			}
		} break;
			
		case Surface.ROTATION_270: {
			// Mirrors the 90-degree case at the right edge, with the column starting 85% of the
			// way down.
			final float x = dpToPx(getWidth() - 16);
			
			final float starty = dpToPx(getHeight() * 0.85f);
			
			for (int i = 0; i < 3; i++) {
				canvas.drawCircle(
						x,
						starty + (i * 16),
						4.0f, // Radius.
						paint);
			}
		} break;
		}
	}
	
	/**
	 * Passes the value through TypedValue.applyDimension with the pixel unit and the view's
	 * display metrics, which are fetched once and cached in the fields above.
	 */
	private float dpToPx(float dp) {
		if (resources == null)
			resources = getContext().getResources();
		
		if (displayMetrics == null)
			displayMetrics = resources.getDisplayMetrics();
		
		return TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_PX,
				dp,
				displayMetrics);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		final boolean isDown = (event.getAction() == KeyEvent.ACTION_DOWN);
		
		// Only key-down events are swallowed, and only while the view is disabled and keyBlocked
		// is set; key-up events always reach the normal dispatch.
		if (isDown && keyBlocked && !isEnabled()) {
			return true;
		} else return super.dispatchKeyEvent(event);
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
	
	/**
	 * Reads the default display's rotation on every call and returns one of the Surface.ROTATION_
	 * constants, which callers compare against the four rotation values.
	 */
	public static final int currentOrientation(Context ctx) {
    	WindowManager windowManager = (WindowManager) ctx
        .getSystemService(StringDecoder.decode(""));
    	
    	Display display = windowManager.getDefaultDisplay();
    	return display.getOrientation();
    }
	
	/**
	 * Text view for one menu entry; its compound drawable sits above the text in the 0 and 180
	 * rotations, left of it at 90 degrees and right of it at 270.
	 */
	public final static class Icon extends WPTextView {
		/**
		 * Cached orientation.
		 */
		private int orientation;
		
		/**
		 * Both hold drawable resource ids; 0 means no drawable, and a pressed value of -1 means
		 * touches leave the normal drawable in place.
		 */
		private int normalOffset = 0, pressedOffset = -1;
		
		public Icon(Context ctx) {
			super(ctx);
			initIcon();
		}
		
		public Icon(Context ctx, AttributeSet attrs) {
			super(ctx, attrs);
			initIcon();
			// readAttributes runs after initIcon because applying the normal drawable needs the
			// cached orientation; in the reverse order the drawable would be placed as for
			// orientation 0.
			readAttributes(attrs);
		}
		
		public Icon(Context ctx, AttributeSet attrs, int defStyle) {
			super(ctx, attrs, defStyle);
			initIcon();
			readAttributes(attrs);
		}
		
		private void readAttributes(AttributeSet attrs) {
			// Missing attributes fall back to 0 for the normal drawable and -1 for the pressed
			// one, so an Icon with neither shows no drawable and never swaps.
			setNormalOffset(attrs.getAttributeResourceValue(StringDecoder.decode(""),
					StringDecoder.decode(""),
					0));
			
			pressedOffset = attrs.getAttributeResourceValue(StringDecoder.decode(""),
					StringDecoder.decode(""),
					-1);
		}
		
		private void initIcon() {
			orientation = currentOrientation(getContext());
			
			// These padding values are raw pixels, not scaled by density.
			setCompoundDrawablePadding(12);
			setPadding(2, 2, 2, 2);
			
			setTextColor(Theme.isDark() ? Color.WHITE : Color.BLACK);
			setTextSize(TypedValue.COMPLEX_UNIT_DIP, 6.0f);
			setClickable(true);
			
			// Rotation values outside the four cases leave the default gravity untouched.
			switch (orientation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180: {
				setGravity(Gravity.CENTER);
				break;
			}
				
			case Surface.ROTATION_90: {
				setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
				break;
			}
				
			case Surface.ROTATION_270: {
				setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
				break;
			}
				
			default: break;
			}
		}
		
		/**
		 * The value is only stored and takes effect on the next ACTION_DOWN, unlike
		 * setNormalOffset, which applies at once.
		 */
		public final void setPressedOffset(int offset) {
			pressedOffset = offset;
		}
		
		public final void setNormalOffset(int offset) {
			normalOffset = offset;
			
			applyOffset(normalOffset);
		}
		
		/**
		 * Returns the size of the first non-null compound drawable in left, top, right, bottom
		 * order, or -1 when the icon has none.
		 */
		public final int getIconSize(boolean width) {
			for (Drawable drawable : getCompoundDrawables()) {
				if (drawable != null) {
					return (width) ? drawable.getIntrinsicWidth() :
						drawable.getIntrinsicHeight();
				} else continue;
			}
			
			return -1;
		}
		
		/**
		 * Sets all four compound drawables at once, so the chosen side gets the resource and the
		 * others are cleared; an unknown rotation changes nothing.
		 */
		private final void applyOffset(int offset) {
			switch (orientation) {
			case Surface.ROTATION_0:
			case Surface.ROTATION_180: {
				setCompoundDrawablesWithIntrinsicBounds(
						0, offset, 0, 0);
				break;
			}
				
			case Surface.ROTATION_90: {
				setCompoundDrawablesWithIntrinsicBounds(
						offset, 0, 0, 0);
				break;
			}
				
			case Surface.ROTATION_270: {
				setCompoundDrawablesWithIntrinsicBounds(
						0, 0, offset, 0);
				break;
			}
			}
		}
		
		@Override
		public final boolean onTouchEvent(MotionEvent event) {
			// A disabled icon skips the drawable swap entirely but still lets the base class
			// handle the event.
			if (!isEnabled()) return super.onTouchEvent(event);
			else {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					if (pressedOffset != -1)
					    applyOffset(pressedOffset);
					break;
				}
					
				case MotionEvent.ACTION_UP: {
					applyOffset(normalOffset);
					break;
				}
					
				case MotionEvent.ACTION_CANCEL: {
					applyOffset(normalOffset);
					break;
				}
				}
				
				// The swap does not consume the event; the base class still handles press state
				// and clicks.
				return super.onTouchEvent(event);
			}
		}
	}
}
