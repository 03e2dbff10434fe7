/*
 * Lays a full-window FrameLayout over a WPActivity's content, tinted with the dim colour, with a
 * plain panel view anchored to its bottom. The overlay is built on the first show and kept
 * afterwards. hide only detaches it from its parent, and being attached is what counts as showing.
 * The panel's height is half the window height times the clamped position. prepare must run before
 * show, because the dim colour is a static that stays 0 until then. Any touch that ends with a
 * lift calls the listener and then hides the overlay.
 */
package controllers;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltelio.android.wp7ui.app.WPActivity;

import theme.Theme;

/**
 * A dimming overlay over a {@link WPActivity}'s window. Its panel is slid up
 * from the bottom to a position (0 closed, 1 fully open); a tap on the dimmed
 * part is handed to the listener and closes the overlay.
 */
public class ActionOverlay implements View.OnTouchListener {

	/** What the overlay hands on to its activity. */
	public interface OverlayListener {
		boolean onSingleTapUp(MotionEvent e);
	}

	/**
	 * Shared by every overlay and set only by prepare. Until then it is 0, which is a fully
	 * transparent background.
	 */
	private static int dimColor;

	private final WPActivity activity;
	private OverlayListener listener;
	private FrameLayout overlay;
	private View panel;
	private float position;

	public ActionOverlay(WPActivity activity) {
		this.activity = activity;
	}

	/** Takes the dim colour from the current theme. */
	public static void prepare() {
		dimColor = Theme.isDarkTheme() ? 0x99000000 : 0x99FFFFFF;
	}

	public void setListener(OverlayListener listener) {
		this.listener = listener;
	}

	public boolean isShowing() {
		return overlay != null && overlay.getParent() != null;
	}

	/** Shows the overlay with its panel open to {@code position}. */
	public void show(float position) {
		// The position is clamped to the 0 to 1 range: 1.5 becomes 1 and -0.2 becomes 0.
		this.position = Math.max(0f, Math.min(1f, position));
		// The views are created once and reused on every later show.
		if (overlay == null) {
			overlay = new FrameLayout(activity);
			overlay.setOnTouchListener(this);
			panel = new View(activity);
			panel.setBackgroundColor(Theme.isDarkTheme() ? Theme.darkBackgroundColor : Theme.lightBackgroundColor);
			overlay.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT, android.view.Gravity.BOTTOM));
		}
		overlay.setBackgroundColor(dimColor);
		// The decor view reports a height of 0 until the window has been laid out, which gives a
		// zero-height panel.
		final int height = activity.getWindow().getDecorView().getHeight();
		// A fully open panel covers half the window: with a height of 1280 and a position of 0.5,
		// the panel is 1280 × 0.5 / 2 = 320 px.
		panel.getLayoutParams().height = (int) (height * this.position / 2);
		panel.requestLayout();
		// The guard keeps the overlay from being added a second time while it still has a parent.
		// Adding a view that already has a parent throws IllegalStateException.
		if (!isShowing())
			activity.addContentView(overlay, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public float getScrollPosition() {
		// Reports 0 while hidden, even though the last position is kept.
		return isShowing() ? position : 0f;
	}

	public void hide() {
		if (isShowing()) ((ViewGroup) overlay.getParent()).removeView(overlay);
	}

	/** Hides the overlay; returns whether it was showing. */
	public boolean dismiss() {
		final boolean showing = isShowing();
		hide();
		return showing;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			if (listener != null) listener.onSingleTapUp(event);
			hide();
		}
		// Every touch is consumed, so nothing under the overlay receives it. Only ACTION_UP acts,
		// and the listener's return value is ignored.
		return true;
	}
}
