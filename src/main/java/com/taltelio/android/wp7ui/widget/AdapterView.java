/*
 * Groups the list listener interfaces in a class that cannot be created.
 */
package com.taltelio.android.wp7ui.widget;

/** Listener types of the toolkit's lists. */
public final class AdapterView {

	private AdapterView() {}

	/** Told when the data of a list's adapter changes. */
	public interface OnChangeListener {
		void onChanged();
	}
}
