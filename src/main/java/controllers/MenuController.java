/*
 * Creates a WPMenuView on the first show and attaches it to the activity's content as a
 * bottom-anchored bar 72 dp tall. Whether the bar is showing is read from whether it has a parent.
 * show, hide and toggle key off that, and dismiss also reports the earlier state. A click on the
 * bar only calls the listener's closeMenu; onClick does not hide the bar itself.
 */
package controllers;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.widget.WPMenuView;

/**
 * The WP app bar of a {@link WPActivity}: a {@link WPMenuView} laid over the
 * bottom of the window, shown and hidden with the MENU key. A tap on the bar
 * asks the listener to close it.
 */
public class MenuController implements View.OnClickListener {

	/** What the bar asks of its activity. */
	public interface MenuListener {
		void closeMenu();
	}

	private final WPActivity activity;
	private MenuListener listener;
	private WPMenuView menuView;

	public MenuController(WPActivity activity) {
		this.activity = activity;
	}

	public void setListener(MenuListener listener) {
		this.listener = listener;
	}

	public boolean isShowing() {
		return menuView != null && menuView.getParent() != null;
	}

	public void show() {
		// Returning early keeps a bar that is already attached from being added twice.
		if (isShowing()) return;
		if (menuView == null) {
			menuView = new WPMenuView(activity);
			menuView.setOnClickListener(this);
		}
		// Converts 72 dp to pixels, truncating the result: at density 2.0 the bar is 144 px, and
		// at 1.5 it is 108 px.
		final int height = (int) (72 * activity.getResources().getDisplayMetrics().density);
		activity.addContentView(menuView,
			new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.BOTTOM));
	}

	public void hide() {
		if (isShowing()) ((ViewGroup) menuView.getParent()).removeView(menuView);
	}

	public void toggle() {
		if (isShowing()) hide(); else show();
	}

	/** Hides the bar; returns whether it was showing. */
	public boolean dismiss() {
		final boolean showing = isShowing();
		hide();
		return showing;
	}

	@Override
	public void onClick(View v) {
		if (listener != null) listener.closeMenu();
	}
}
