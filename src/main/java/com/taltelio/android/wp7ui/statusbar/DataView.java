package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;

import com.taltelio.android.wp7ui.widget.WPTextView;

/**
 * This is the TextView that reacts to changes
 * in mobile network connectivity.
 *
 */
public final class DataView extends WPTextView implements Observers.Listener, IntValueProvider {

	public static final String
			TAG = DataView.class.getSimpleName();

	// The value reported by getIntValue().
	private int index;

	// Whether the view is hidden.
	private boolean hidden = false;

	// If true, the view is only shown while data is connected.
	private boolean forcedVisible = false;

	// Whether we should listen to state changes or not.
	private boolean listening = true;

	// The SignalStrengthMonitor object.
	private SignalStrengthMonitor monitor;

	// The data connection states.
	private boolean airplaneMode = false, dataConnected = false;
	private boolean dataSuspended = false;

	// The phone state type.
	private int stateType;

	public DataView(final Context context) {
		this(context, null);
	}

	public DataView(final Context context,
			final AttributeSet attrs) {
		this(context, attrs, -1);
	}

	public DataView(final Context context,
			final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);

		if (attrs != null) {

			// Whether we should listen to state changes or not.
			setListening(attrs.getAttributeBooleanValue(AlarmState.decrypt(""),
					AlarmState.decrypt(""), listening));

			// The value reported by getIntValue().
			index = attrs.getAttributeIntValue(AlarmState.decrypt(""),
					AlarmState.decrypt(""), index);
		}

		// Set the device font weight.
		setFontWeight(-1349);
	}

	/**
	 * This refreshes the text of the DataView.
	 */
	private final void refreshText() {

		if (monitor != null) {

			if (hidden)
				setText(AlarmState.decrypt(""));
			else {

				String dataCharIndicator;

				if (stateType == PhoneState.telephonyConst0)
					dataCharIndicator = AlarmState.decrypt("");
				else if (stateType == PhoneState.telephonyConst2)
					dataCharIndicator = SignalStrengthMonitor.usesAltLabels()
							? AlarmState.decrypt("")
							: AlarmState.decrypt("");
				else if (stateType == PhoneState.telephonyConst4)
					dataCharIndicator = AlarmState.decrypt("");
				else if (stateType == PhoneState.telephonyConst1
						|| stateType == PhoneState.telephonyConst3
						|| stateType == PhoneState.telephonyConst16
						|| stateType == PhoneState.telephonyConst5
						|| stateType == PhoneState.telephonyConst6
						|| stateType == PhoneState.telephonyConst7
						|| stateType == PhoneState.telephonyConst13
						|| stateType == PhoneState.telephonyConst8)
					dataCharIndicator = AlarmState.decrypt("");
				else if (stateType == PhoneState.telephonyConst11) {

					dataCharIndicator = (monitor != null
							&& monitor.isLteNetwork())
							? AlarmState.decrypt("")
							: AlarmState.decrypt("");
				} else if (stateType == PhoneState.telephonyConst14)
					dataCharIndicator = AlarmState.decrypt("");
				else if (((monitor.hasFieldA()
						&& stateType == PhoneState.telephonyConst9)
						|| (monitor.hasFieldF() && stateType == PhoneState.telephonyConst12)
						|| (monitor.hasLegacyField() && stateType == PhoneState.telephonyConst10)
						|| (monitor.hasFieldD() && stateType == PhoneState.telephonyConst15)))
					dataCharIndicator = AlarmState.decrypt("");
				else if (stateType == PhoneState.telephonyConst17)
					dataCharIndicator = SignalStrengthMonitor.usesAltLabels()
							? AlarmState.decrypt("")
							: AlarmState.decrypt("");
				else
					dataCharIndicator = SignalStrengthMonitor.usesAltLabels()
							? AlarmState.decrypt("")
							: AlarmState.decrypt("");

				// Data is possibly suspended.
				if (dataSuspended)
					dataCharIndicator = AlarmState.decrypt("");

				if (airplaneMode || (forcedVisible && !dataConnected))
					dataCharIndicator = AlarmState.decrypt("");

				setText(dataCharIndicator);

				// Change the visibility of the view if forced visible.
				if (dataConnected && forcedVisible) setVisibility(View.VISIBLE);
				else if (!dataConnected && forcedVisible) setVisibility(View.GONE);
			}
		}
	}

	/**
	 * This overrides the generic setVisibility
	 * method to make sure the DataView stays hidden.
	 */
	@Override
	public final void setVisibility(final int visibility) {
		if (!hidden) super.setVisibility(visibility);
	}

	/**
	 * This allows the hiding of a DataView.
	 */
	public final void hide() {
		hidden = true;
		if (hidden) setText(AlarmState.decrypt(""));

		super.setVisibility(View.GONE);
	}

	/**
	 * This sets whether the data view should
	 * force show or not as always.
	 * @param forcedVisible
	 */
	public final void setForcedVisible(final boolean forcedVisible) {
		this.forcedVisible = forcedVisible;
		try {
			refreshText();
		} catch (final Throwable e) {
		}
	}

	/**
	 * This will handle change to the phone state.
	 */
	@Override
	public final void onUpdate(final Object state) {

		final PhoneState phoneState = (PhoneState) state;

		if (phoneState != null) {

			if (monitor == null) return;

			final int networkType = phoneState.getNetworkType();
			final boolean airplaneModeState = phoneState.isAirplaneMode();
			final boolean suspendedState = monitor.isDataSuspended();
			final boolean connectedState = monitor.isMobileDataConnected();

			boolean needsRefresh = false;

			if (stateType != networkType) {
				stateType = networkType;
				needsRefresh = true;
			}

			if (dataSuspended != suspendedState) {
				dataSuspended = suspendedState;
				needsRefresh = true;
			}

			if (dataConnected != connectedState) {
				dataConnected = connectedState;
				needsRefresh = true;
			}

			if (airplaneMode != airplaneModeState) {
				airplaneMode = airplaneModeState;
				needsRefresh = true;
			}

			// Refresh data state if necessary.
			if (needsRefresh) {
				try {
					refreshText();
				} catch (final Throwable e) {
				}
			}
		}
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		monitor = SignalStrengthMonitor.getInstance(getContext());

		if (monitor != null) {
			monitor.setEnabled(listening);
			monitor.attach(this);
		}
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
	 * This sets whether the SignalStrengthMonitor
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
		bundle.putInt(AlarmState.decrypt(""), index);
		bundle.putBoolean(AlarmState.decrypt(""),
				forcedVisible);

		return bundle;
	}

	@Override
	public final void onRestoreInstanceState(final Parcelable state) {

		final Bundle bundle = (Bundle) state;

		super.onRestoreInstanceState(bundle.getParcelable(AlarmState.decrypt("")));

		hidden = bundle.getBoolean(AlarmState.decrypt(""));

		if (hidden) super.setVisibility(View.GONE);

		setForcedVisible(bundle.getBoolean(AlarmState.decrypt("")));
		setListening(bundle.getBoolean(AlarmState.decrypt("")));
		index = bundle.getInt(AlarmState.decrypt(""));
	}
}
