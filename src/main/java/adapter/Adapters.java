/*
 * Holds the toolkit's adapters in a class that cannot be created; the one adapter shows a string
 * array in the platform's one-line drop-down row layout.
 */
package adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

/** Adapters of the toolkit. */
public final class Adapters {

	private Adapters() {}

	/** Lists strings in the platform's drop-down rows (filterable, for AutoCompleteTextView). */
	public static class StringArrayAdapter extends ArrayAdapter<String> {
		public StringArrayAdapter(Context context, String[] items) {
			super(context, android.R.layout.simple_dropdown_item_1line, items);
		}
	}
}
