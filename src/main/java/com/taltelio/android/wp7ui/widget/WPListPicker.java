/*
 * A captioned picker: a title line, a tappable label that shows the current choice, and an
 * AutoCompleteTextView whose drop-down lists a string array named in the XML attributes. Tapping
 * the label toggles the drop-down and restyles the label. Picking an item copies its string into
 * the label, resets the open state and passes the pick on to the external OnItemSelectedListener.
 * The label text survives saved instance state inside a Bundle beside the parent's own state.
 */
package com.taltelio.android.wp7ui.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;

import adapter.Adapters;
import drawable.DrawableFactory;
import theme.FontManager;
import theme.Theme;

public class WPListPicker extends LinearLayout
	implements View.OnClickListener, AdapterView.OnItemClickListener {

	public static final String simpleName = WPListPicker.class.getSimpleName();

	// External listener.
	private AdapterView.OnItemSelectedListener itemSelectedListener;


	private String[] items;
	private AutoCompleteTextView input;
	private WPTextView label,
		title;

	/**
	 * Only part of the open test, since onClick also checks isPopupShowing; if the popup was
	 * closed some other way, the next tap opens it again instead of trying to close it.
	 */
	private boolean dropdownOpen =
		false;

	private String caption,
		defaultText = Resources.decode(""),
		currentText = defaultText;

	/**
	 * initViews has to run first: loadAttributes writes to title and input, which are null until
	 * initViews creates them.
	 */
	public WPListPicker(Context c, AttributeSet a) {
		super(c, a);
		initViews();
		loadAttributes(a);
	} public WPListPicker(Context c, AttributeSet a, int style) {
		super(c, a);
		initViews();
		loadAttributes(a);
	}

	/** Sets the listener told when the user picks an item. */
	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener l) {
		itemSelectedListener = l;
	}

	private void loadAttributes(AttributeSet a) {
		caption = Theme.resolveString(getContext().getResources(), getContext().getPackageName(),
			a.getAttributeValue(Resources.decode(""), Resources.decode(""))
		);

		// Set the caption.
		title.setText(caption);

		// Load list items.
		final int itemsId = a.getAttributeResourceValue(
			Resources.decode(""), Resources.decode(""), 0
		);

		// A result of 0 means no array resource was given, so items stays null and no adapter is
		// set on the input.
		if(itemsId != 0) {
			items = getContext().getResources().getStringArray(itemsId);
			input.setAdapter(new Adapters.StringArrayAdapter(getContext(), items));
		}
	}

	private void initViews() {
		// Initialize the font set.
		FontManager.load(getContext().getAssets());

		// Stack views vertically.
		setOrientation(VERTICAL);

		// Create views.
		title = new WPTextView(getContext());
		addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		label = new WPTextView(getContext());
		label.setOnClickListener(this);
		label.setBackgroundDrawable(DrawableFactory.create(1));

		// Initialize with no label text.
		setLabelText(null);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PT, 9);

		addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		input = new AutoCompleteTextView(getContext());
		input.setTypeface(FontManager.getInstance().typeface);
		input.setVerticalScrollBarEnabled(false);
		input.setHorizontalScrollBarEnabled(false);
		input.setBackgroundColor(Color.WHITE);
		input.setBackgroundDrawable(DrawableFactory.create(1));
		input.setTextColor(Color.BLACK);
		input.setSingleLine();
		input.setOnItemClickListener(this);
		// Zero height keeps the text box out of sight; it is used only for its drop-down.
		addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, 0));

		updateStyle(false);
	}

	private void setLabelText(String s) {
		// Null, or a value equal to the decoded string, keeps showing currentText, so currentText
		// only ever changes to a new value; restoring a null string keeps the text already shown.
		if(s == null || Resources.decode("").equals(s))
			label.setText(currentText);
		else {
			label.setText(s);

			// Save current text.
			currentText = s;
		}
	}

	// Highlight the text box.
	private void updateStyle(boolean highlight) {
		// When the input is disabled, the disabled background replaces the highlight choice and
		// the text colour is left unchanged.
		if(input.isEnabled()) {
			if(highlight)
				label.setBackgroundDrawable(
					DrawableFactory.create(1));
			else
				label.setBackgroundColor(Theme.accentColor);

			label.setTextColor(Color.BLACK);
		} else {
			label.setBackgroundDrawable(
				DrawableFactory.create(4));
		}
	}

	@Override
	protected Parcelable onSaveInstanceState() {
		final Bundle bundle = new Bundle();
		bundle.putParcelable(Resources.decode(""),
		    super.onSaveInstanceState());

		// Store current label text.
		bundle.putString(Resources.decode(""), currentText);
		return bundle;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		final Bundle savedState =
		    (Bundle) state;

		super.onRestoreInstanceState(savedState.getParcelable(Resources.decode("")));


		// Restore the label text.
		setLabelText(savedState.getString(Resources.decode("")));
	}

	@Override
	public void setEnabled(boolean b) {
		// Super.
		super.setEnabled(b);

		// The children are passed the same state so they match the container.
		input.setEnabled(b);
		label.setEnabled(b);
	}

	@Override
	public void onClick(View v) {
		// Check the open status.
		if(dropdownOpen && input.isPopupShowing()) {
			input.dismissDropDown();
			dropdownOpen = false;

			updateStyle(false);
		} else {
			input.showDropDown();
			dropdownOpen = true;

			updateStyle(true);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> p, View v, int pos, long id) {
		// pos is used as a direct index into items, the same array handed to the adapter.
		setLabelText(items[pos]);

		// Close the state.
		dropdownOpen = false;
		updateStyle(false);

		// Now dispatch the item click.
		if(itemSelectedListener != null)
			itemSelectedListener.onItemSelected(p, v, pos, id);
	}
}
