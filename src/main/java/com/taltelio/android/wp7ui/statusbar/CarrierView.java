package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.widget.WPTextView;

/**
 * The carrier TextView in the StatusBar.
 * It handles changes to the CarrierState.
 *
 */
public final class CarrierView extends WPTextView implements Observers.Listener, IntValueProvider {

	public static final String TAG = CarrierView.class.getSimpleName();

	// The value reported by getIntValue().
	private int index;
	private boolean textLocked = false, hidden = false;

	// Used to indicate whether the carrier
	// should keep updating upon changes to
	// the carrier state.
	private boolean listening = true;

	// Used for proper state restoration.
	private CarrierState carrierState;

	// Whether carrier names should be shortened.
	private boolean truncate = true;

	// The carrier state monitor.
	private CarrierStateMonitor monitor;

	public CarrierView(final Context context) {
		this(context, null);
	}

	public CarrierView(final Context context,
			final AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public CarrierView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {

			// Whether we should listen to state changes or not.
			setListening(attrs.getAttributeBooleanValue(AlarmState.decrypt(""),
					AlarmState.decrypt(""), listening));

			// The value reported by getIntValue().
			index = attrs.getAttributeIntValue(AlarmState.decrypt(""),
					AlarmState.decrypt(""), index);

			// Whether the carrier name should be truncated.
			truncate = attrs.getAttributeBooleanValue(AlarmState.decrypt(""),
					AlarmState.decrypt(""), truncate);
			
			// If we've already received a carrier state,
			// then we need to apply it.
			if (carrierState != null)
				applyCarrierState(carrierState);
		}
	}

	/**
	 * This handles how a carrier name should be shown.
	 * @param carrierState The carrier state to show.
	 */
	private void applyCarrierState(
			final CarrierState carrierState) {

		// We check with "textLocked" because
		// we've now introduced the ability
		// to set a custom carrier text, which
		// must be applied.
		if (!textLocked) {

			String carrierToShow = carrierState.getCarrier();

			// Make sure the carrier isn't null.
			if (carrierToShow != null) {

				try {

					carrierToShow
							= carrierToShow.toUpperCase().trim();

					// If we need to truncate.
					if (truncate) {
						final int len = carrierToShow.length();

						// Check the first 7 characters, if they match, replace.
						if (len > 6 && carrierToShow.substring(0, 7).equalsIgnoreCase(AlarmState.decrypt("")))
							carrierToShow = AlarmState.decrypt("");
						else if (// Otherwise, check the first 3 characters
								len > 2 && carrierToShow.substring(0, 3).equalsIgnoreCase(AlarmState.decrypt("")))
							carrierToShow = AlarmState.decrypt("");
						else if (// Otherwise, check the first 3 characters
								len > 2 && carrierToShow.substring(0, 3).equalsIgnoreCase(AlarmState.decrypt("")))
							carrierToShow = AlarmState.decrypt("");
						else if (// Otherwise, check the first 4 characters
								len > 3 && carrierToShow.substring(0, 4).equalsIgnoreCase(AlarmState.decrypt("")))
							carrierToShow = AlarmState.decrypt("");
						else if (// Otherwise, check the first 6 characters
								len > 5 && carrierToShow.substring(0, 6).equalsIgnoreCase(AlarmState.decrypt("")))
							carrierToShow = AlarmState.decrypt("");

						// Keep at most 4 characters, including spaces.
						if (carrierToShow.length() > 4)
							carrierToShow = carrierToShow.substring(0, 4);
					}
				} catch (final Throwable e) {
				}

				setText(carrierToShow);

				setVisibility(carrierToShow.equals(AlarmState.decrypt(""))
				// Check for the text explicitly because
				// there is no service, or roaming.
				? View.GONE
				: View.VISIBLE);

				this.carrierState = carrierState;
			}
		}
	}

	/**
	 * This overrides the generic setVisibility
	 * method to make sure the CarrierView stays hidden.
	 */
	@Override
	public final void setVisibility(final int visibility) {
		if (!hidden) super.setVisibility(visibility);
	}

	/**
	 * This allows the hiding of a CarrierView.
	 */
	public final void hide() {
		hidden = true;
		if (hidden) setText(AlarmState.decrypt(""));

		super.setVisibility(View.GONE);
	}

	/**
	 * This sets a custom CarrierView text.
	 * @param text
	 */
	public final void setCustomText(final String text) {

		if (text == null) return;

		if (!text.equals(AlarmState.decrypt(""))
				&& text.length() <= 4) {
			setText(text);
			textLocked = true;
		}
	}

	@Override
	public final void onUpdate(final Object state) {
		applyCarrierState((CarrierState) state);
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = CarrierStateMonitor.getInstance(getContext());
		monitor.setEnabled(listening);
		monitor.attach(this);
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (monitor != null)
			monitor.removeListener(this);

		monitor = null;
	}

	@Override
	public final int getIntValue() {
		return index;
	}

	/**
	 * This sets whether the CarrierStateMonitor
	 * should listen for state changes.
	 * @param listening
	 */
	private void setListening(final boolean listening) {
		this.listening = listening;

		if (monitor != null)
			monitor.setEnabled(listening);
	}

	@Override
	public final Parcelable onSaveInstanceState() {

		final Bundle bundle = new Bundle();

		bundle.putParcelable(AlarmState.decrypt(""),
				super.onSaveInstanceState());
		bundle.putBoolean(AlarmState.decrypt(""), listening);
		bundle.putBoolean(AlarmState.decrypt(""), hidden);
		bundle.putBoolean(AlarmState.decrypt(""),
				textLocked);
		bundle.putInt(AlarmState.decrypt(""), index);

		return bundle;
	}

	@Override
	public final void onRestoreInstanceState(final Parcelable state) {

		final Bundle bundle = (Bundle) state;

		super.onRestoreInstanceState(bundle.getParcelable(AlarmState.decrypt("")));

		hidden = bundle.getBoolean(AlarmState.decrypt(""));
		textLocked = bundle.getBoolean(AlarmState.decrypt(""));

		if (hidden) super.setVisibility(View.GONE);

		setListening(bundle.getBoolean(AlarmState.decrypt("")));
		index = bundle.getInt(AlarmState.decrypt(""));
	}
}
