/*
 * Gives a null-tolerant visibility test that needs both isShown on the view's ancestry and a
 * non-empty visible rectangle on screen.
 */
package util;

import android.graphics.Rect;
import android.view.View;

/** View helpers of the toolkit. */
public final class ViewUtils {

	private ViewUtils() {}

	/** True when the view and its parents are visible and part of it is on screen. */
	public static boolean isShown(View view) {
		return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
	}
}
