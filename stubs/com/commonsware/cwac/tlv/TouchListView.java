/*
 * Stand-in for CommonsWare's TouchListView (cwac-touchlist), which no registry
 * serves: a ListView that keeps the two listeners a screen hands it, one for a
 * dropped row and one for a removed row (a_2 and b_2, under the library's
 * obfuscated names, which declare no methods).
 */
package com.commonsware.cwac.tlv;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView with a drop listener and a remove listener. */
public class TouchListView extends ListView {

	/** Listener for a row dropped at a new place. */
	public interface a_2 {}

	/** Listener for a row removed from the list. */
	public interface b_2 {}

	private a_2 dropListener;

	private b_2 removeListener;

	public TouchListView(final Context context) {
		super(context);
	}

	public TouchListView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the drop listener. */
	public void a(final a_2 listener) {
		// The listener is only stored: unlike cwac-touchlist, this view handles no touches, so no
		// row is dragged and no listener is called.
		dropListener = listener;
	}

	/** Sets the remove listener. */
	public void a(final b_2 listener) {
		removeListener = listener;
	}
}
