/*
 * Tracks the phone's radio state for a status bar and publishes it to registered observers as
 * PhoneState snapshots. A single instance, created through getInstance, registers a
 * PhoneStateListener and a high-priority BroadcastReceiver once. Their callbacks store raw
 * readings in fields, then either recompute the signal level through updateSignalLevel or only ask
 * the Observers base class to schedule an update while enabled. updateSignalLevel tries a
 * SignalStrengthProbe first, then a cascade of SignalLevels readings chosen by radio and network
 * type, and stores the result through setLevel. notifyListeners later folds that level together
 * with live TelephonyManager and ConnectivityManager values into one PhoneState, and detach
 * removes every registration when the last listener leaves.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.taltelio.android.wp7ui.util.SystemPropertiesProxy;

import java.lang.reflect.Field;

public class SignalStrengthMonitor extends Observers<PhoneState> {

	protected static String TAG = SignalStrengthMonitor.class.getSimpleName();
	private static SignalStrengthMonitor instance = null;
	/**
	 * Set true by every getInstance call and cleared nowhere here, so isInitialized reports
	 * whether getInstance has run at least once.
	 */
	private static boolean initialized = false;
	private static final String[] settingKeys = {
				AlarmState.decrypt(""),
		AlarmState.decrypt(""),
				AlarmState.decrypt(""),
		AlarmState.decrypt(""),
		AlarmState.decrypt("") };
	/**
	 * Shared by every instance and filled once in the static block below; statusReceiver is
	 * registered with it in onAttach.
	 */
	private static final IntentFilter intentFilter = new IntentFilter();

	static {
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		intentFilter.addAction(AlarmState.decrypt(""));
		// Priority only changes delivery order for ordered broadcasts; plain broadcasts reach the
		// receiver regardless.
		intentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	}

	/**
	 * getIdentifier returns 0 when the named system resource does not exist, and the static blocks
	 * below turn a 0 id into false without calling getBoolean.
	 */
	private static final int boolResId0 = Resources.getSystem().getIdentifier(
			AlarmState.decrypt(""), AlarmState.decrypt(""),
			AlarmState.decrypt(""));
	private static final int boolResId1 = Resources.getSystem().getIdentifier(
			AlarmState.decrypt(""), AlarmState.decrypt(""),
			AlarmState.decrypt(""));
	private static final int boolResId2 = Resources.getSystem().getIdentifier(
			AlarmState.decrypt(""), AlarmState.decrypt(""),
			AlarmState.decrypt(""));
	private static final int boolResId3 = Resources.getSystem().getIdentifier(
			AlarmState.decrypt(""), AlarmState.decrypt(""),
			AlarmState.decrypt(""));

	private static final boolean boolValue0;
	static {
		boolean result = false;
		try {
			// A zero id short-circuits to false, and a NotFoundException for an id that resolves
			// but cannot be read is swallowed, so the flag is false whenever the resource is
			// unavailable; the next three blocks follow the same pattern.
			result = ((boolResId0 != (0)) ? Resources.getSystem().getBoolean(boolResId0) : false);
		} catch (Resources.NotFoundException e) {
		}
		boolValue0 = result;
	}

	private static final boolean boolValue1;
	static {
		boolean result = false;
		try {
			result = ((boolResId1 != (0)) ? Resources.getSystem().getBoolean(boolResId1) : false);
		} catch (Resources.NotFoundException e) {
		}
		boolValue1 = result;
	}

	private static final boolean boolValue2;
	static {
		boolean result = false;
		try {
			result = ((boolResId2 != (0)) ? Resources.getSystem().getBoolean(boolResId2) : false);
		} catch (Resources.NotFoundException e) {
		}
		boolValue2 = result;
	}

	private static final boolean boolValue3;
	static {
		boolean result = false;
		try {
			result = ((boolResId3 != (0)) ? Resources.getSystem().getBoolean(boolResId3) : false);
		} catch (Resources.NotFoundException e) {
		}
		boolValue3 = result;
	}

	// Reads an int field of the TelephonyManager by reflection, falling back to the default when absent.
	private static final int getIntField(TelephonyManager tm, String tag) {
		// PhoneState.telephonyConst17 is the fallback result, so callers treat that exact value as
		// "field not found".
		int value = PhoneState.telephonyConst17;
		if (tm == null) return value;
		try {
			// getDeclaredField sees only fields declared on the runtime class itself, not
			// inherited ones, and the field is read without setAccessible, so an inaccessible or
			// non-Integer field ends in the catch blocks and yields the fallback.
			Field field = tm.getClass().getDeclaredField(tag);
			if (field == null) return value;
			value = ((Integer) field.get(tm)).intValue();
		} catch (NoSuchFieldException e) {
		} catch (NoSuchFieldError e) {
		} catch (final Throwable t) {
		}

		return value;
	}

	/**
	 * A field that really stores PhoneState.telephonyConst17 cannot be told apart from a missing
	 * one.
	 */
	private static boolean hasField(TelephonyManager tm) {
		return getIntField(tm, AlarmState.decrypt("")) != PhoneState.telephonyConst17;
	}

	/**
	 * Tri-state cache: 0 means not checked yet, 1 means true and -1 means false, so the reflective
	 * lookup runs at most once per instance; cachedE, cachedD and cachedF work the same way.
	 */
	private int cachedA = 0;
	public final boolean hasFieldA() {
		if (cachedA != 1) {
			if (cachedA == -1) return false;
			boolean result = getIntField(telephony, AlarmState.decrypt("")) != PhoneState.telephonyConst17;
			cachedA = (result) ? 1 : -1;
			return result;
		}
		return true;
	}

	private int cachedE = 0;
	public final boolean hasLegacyField() {
		if (cachedE != 1) {
			if (cachedE == -1) return false;
			boolean result = hasField(telephony);
			cachedE = (result) ? 1 : -1;
			return result;
		}
		return true;
	}

	private int cachedD = 0;
	public final boolean hasFieldD() {
		if (cachedD != 1) {
			if (cachedD == -1) return false;
			boolean result = getIntField(telephony, AlarmState.decrypt("")) != PhoneState.telephonyConst17;
			cachedD = (result) ? 1 : -1;
			return result;
		}
		return true;
	}

	private int cachedF = 0;
	public final boolean hasFieldF() {
		if (cachedF != 1) {
			if (cachedF == -1) return false;
			boolean result = getIntField(telephony, AlarmState.decrypt("")) != PhoneState.telephonyConst17;
			cachedF = (result) ? 1 : -1;
			return result;
		}
		return true;
	}

	// Boolean flags
	private boolean extendedActive = ExtendedServiceBridge.isExtendedEnabled();
	/**
	 * Once true, isMobileDataOn stops consulting the setting, unless notifyListeners resets it
	 * from connectivity.
	 */
	private boolean mobileConnected = false;

	// State data/objects
	private int rawLevel = 0, lastLevel = -1, rawSignal = 0, rawSignalBase = 0, reportedValue = 0;
	private boolean reportedFlag = false;
	private boolean callForwarding = false;
	private int signalLevel = 0, networkType = PhoneState.telephonyConst17;
	/**
	 * Created lazily by updateSignalLevel and released in detach.
	 */
	private SignalStrengthProbe probe;

	// System Objects
	private ConnectivityManager connectivity;
	private TelephonyManager telephony;
	private ExtendedServiceBridge extendedBridge;
	private final Context appContext;
	/**
	 * Actions in the first group update broadcast-derived fields and recompute the level; one
	 * other action only records reportedValue.
	 */
	private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public final void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && (
						action.equals(AlarmState.decrypt("")) ||
						action.equals(AlarmState.decrypt("")) ||
						action.equals(AlarmState.decrypt("")) ||
						action.equals(AlarmState.decrypt("")) ||
						action.equals(AlarmState.decrypt("")) ||
						action.equals(AlarmState.decrypt("")) ||
						action.equals(AlarmState.decrypt("")) ||
						action.equals(AlarmState.decrypt("")))) {
					// The extra defaults to 1 when absent, so a missing state counts as off;
					// values other than 1 and 3 defer to the bridge's own check.
					if (AlarmState.decrypt("").equals(action)) {
						switch (intent.getIntExtra(AlarmState.decrypt(""), 1)) {
						case 1:
							extendedActive = false;
							break;
						case 3:
							extendedActive = true;
							break;
						default:
							extendedActive = extendedBridge.isEnabled();
							break;
						}
					} else if (AlarmState.decrypt("").equals(action)) {
						// Here 0 and 1 mean off and 2 and 3 mean on, with the absent extra again
						// treated as 1.
						switch (intent.getIntExtra(AlarmState.decrypt(""), 1)) {
						case 0:
						case 1:
							extendedActive = false;
							break;
						case 2:
						case 3:
							extendedActive = true;
							break;
						default:
							extendedActive = extendedBridge.isEnabled();
							break;
						}
					} else if (AlarmState.decrypt("").equals(action)) {
						// Scales the extra by 25, so an extra of 3 gives 75 and an absent one
						// gives 0.
						rawLevel = intent.getIntExtra(AlarmState.decrypt(""), 0) * 25;
					} else if (AlarmState.decrypt("").equals(action)) {
						rawSignal = intent.getIntExtra(AlarmState.decrypt(""), 0);
						rawSignalBase = intent.getIntExtra(AlarmState.decrypt(""), 8);
					} else if (AlarmState.decrypt("").equals(action)) {
						rawSignal = intent.getIntExtra(AlarmState.decrypt(""), 0);
					} else if (AlarmState.decrypt("").equals(action)) {
						// Trace: 1 gives 20, 2 gives 40, 3 or more gives 100; the -200 default and
						// any other non-positive value give 0, which hands the decision to the
						// bridge fallback below.
						int inoutSignal = intent.getIntExtra(AlarmState.decrypt(""), -200);
						if (inoutSignal >= 3) {
							rawLevel = 100;
						} else if (inoutSignal <= 0) {
							rawLevel = 0;
						} else {
							rawLevel = inoutSignal * 20;
						}

						// Fallback
						if (rawLevel == 0) {
							rawLevel = extendedBridge.getSignalLevel(inoutSignal) * 20;
						}
					}

					// Recomputes from the last SignalStrength; rawLevel itself is applied only in
					// notifyListeners and only while extendedActive is true.
					updateSignalLevel();
				} else if (action != null && action.equals(AlarmState.decrypt(""))) {
					// Integer.MAX_VALUE marks an absent extra, so reportedValue and reportedFlag
					// change only when the broadcast carries the value.
					int value = intent.getIntExtra(AlarmState.decrypt(""), Integer.MAX_VALUE);
					if (value != Integer.MAX_VALUE) {
						reportedValue = value;
						reportedFlag = true;
					}
				}

				// Runs for every non-null intent that reaches this receiver, after any field
				// updates above.
				if (enabled) {
					scheduleUpdate();
				}
			}
		}
	};

	private boolean messageWaiting = false;
	private int callState = TelephonyManager.CALL_STATE_IDLE;
	private final PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public final void onCallForwardingIndicatorChanged(boolean cfi) {
			callForwarding = cfi;
			if (enabled) {
				scheduleUpdate();
			}
		}

		@Override
		public final void onServiceStateChanged(ServiceState serviceState) {
			// Stored before recomputing because the probe reads serviceState together with the
			// signal strength.
			SignalStrengthMonitor.this.serviceState = serviceState;
			updateSignalLevel();
		}

		@Override
		public final void onMessageWaitingIndicatorChanged(boolean mwi) {
			messageWaiting = mwi;
			if (enabled) {
				scheduleUpdate();
			}
		}

		@Override
		public final void onCellLocationChanged(CellLocation location) {
			if (enabled) {
				scheduleUpdate();
			}
		}

		@Override
		public final void onCallStateChanged(int state, String number) {
			callState = state;
			// The CDMA branch of updateSignalLevel reads callState, so a call-state change on CDMA
			// needs a full recompute; other radios only need a refresh.
			if (SignalLevels.isCdma(signalStrength)) {
				updateSignalLevel();
			} else {
				if (enabled) {
					scheduleUpdate();
				}
			}
		}

		@Override
		public final void onDataActivity(int direction) {
			if (enabled) {
				scheduleUpdate();
			}
		}

		@Override
		public final void onDataConnectionStateChanged(int state, int networkType) {
			if (enabled) {
				scheduleUpdate();
			}
		}

		@Override
		public final void onSignalStrengthsChanged(SignalStrength level) {
			signalStrength = level;
			updateSignalLevel();
		}

	};

	private boolean forceProbe = false;
	private ServiceState serviceState;
	private SignalStrength signalStrength;

	/**
	 * Keeps the application context so the long-lived singleton does not pin the caller's context;
	 * onAttach registers the listener and receiver immediately.
	 */
	private SignalStrengthMonitor(Context context) {
		appContext = context.getApplicationContext();
		connectivity = (ConnectivityManager) context
				.getSystemService(AlarmState.decrypt(""));
		telephony = (TelephonyManager) context
				.getSystemService(AlarmState.decrypt(""));
		extendedBridge = new ExtendedServiceBridge(context);
		onAttach();
	}

	public static final boolean usesAltLabels() {
		return boolValue2;
	}

	/** Whether the system resources allow the probe that {@link #start()} turns on. */
	public static final boolean isSupported() {
		return boolValue0;
	}

	/**
	 * When the reflected field exists, a networkType equal to its value is enough; otherwise the
	 * latched mobileConnected decides, and the setting is queried only while that latch is false.
	 */
	public final boolean isMobileDataOn() {
		if (hasField(telephony)) {
			return ((networkType == getIntField(telephony, AlarmState.decrypt(""))) || (mobileConnected ? mobileConnected
					: (mobileConnected = StatusBarUtils
							.isSettingEnabled(appContext))));
		}

		return mobileConnected ? mobileConnected : (mobileConnected = StatusBarUtils
				.isSettingEnabled(appContext));
	}

	/**
	 * The context is used only on the first call; later calls return the existing instance
	 * whatever context they pass.
	 */
	public static final synchronized SignalStrengthMonitor getInstance(
			Context context) {
		if (instance == null) {
			instance = new SignalStrengthMonitor(context);
		}

		initialized = true;

		return instance;
	}

	public static final boolean isInitialized() {
		return initialized;
	}

	@Override
	protected final synchronized void onAttach() {
		// dirty, inherited from Observers, keeps the listener and receiver from being registered
		// twice: it is set after the first registration and skips the block on later calls.
		if (!dirty) {
			// Listen for telephony changes
			telephony.listen(phoneListener, (PhoneStateListener.LISTEN_CALL_FORWARDING_INDICATOR
					| PhoneStateListener.LISTEN_CALL_STATE
					| PhoneStateListener.LISTEN_CELL_LOCATION
					| PhoneStateListener.LISTEN_DATA_ACTIVITY
					| PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
					| PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE));

			// Register intents
			appContext.registerReceiver(statusReceiver, intentFilter);
		}

		dirty = true;
	}

	@Override
	protected final void notifyListeners() {
		// Does nothing when no TelephonyManager was obtained, so listeners receive no snapshot at
		// all.
		if (telephony != null) {
			NetworkInfo mobileInfo = (connectivity != null ? connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null);
			boolean mobileDataOn = (mobileInfo != null && mobileInfo.isConnected());
			NetworkInfo wimaxInfo = (connectivity != null ? connectivity
					.getNetworkInfo(ConnectivityManager.TYPE_WIMAX) : null);
			// Only a present WiMAX NetworkInfo overwrites mobileConnected; otherwise the latched
			// value from isMobileDataOn survives.
			if (wimaxInfo != null) {
				mobileConnected = wimaxInfo.isConnected();
			}

			if (extendedActive) {
				signalLevel = rawLevel;
			}

			// Cached for isGsmNetworkType and isMobileDataOn, which updateSignalLevel consults
			// between notifications.
			networkType = telephony.getNetworkType();
			// Builds a fresh snapshot into the inherited value field before the base class
			// delivers it; the final flag is true when the system setting holds a non-zero int,
			// and false when the setting is absent.
			value = new PhoneState(signalLevel, telephony.getPhoneType(),
					telephony.getSimState(), telephony.getNetworkType(),
					telephony.getDataActivity(), telephony.getCallState(),
					telephony.getDataState(), telephony.isNetworkRoaming(),
					callForwarding, mobileDataOn,
					(appContext != null && Settings.System.getInt(
							appContext.getContentResolver(),
							AlarmState.decrypt(""), 0) != 0));
			super.notifyListeners();
		}
	}

	@Override
	public final void detach(Listener<PhoneState> listener) {
		removeListener(listener);
		// Registrations are shared by all listeners, so teardown happens only when the last one is
		// removed.
		if (!listeners.isEmpty()) return;
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
		try {
			// Unregistering a receiver that is not registered throws IllegalArgumentException,
			// which is ignored here.
			appContext.unregisterReceiver(statusReceiver);
		} catch (IllegalArgumentException ignored) {
		}
		try {
			if (probe != null) {
				probe.unregisterListeners();
			}
			// Dropping the probe makes the next updateSignalLevel build a new one.
			probe = null;
		} catch (final Throwable t) {
		}
		super.detach(listener);
	}

	public final void start() {
		// From now on updateSignalLevel consults the probe even when mobile data is off.
		forceProbe = true;
	}

	private final void updateSignalLevel() {
		// Reads the field once so every branch below works on the same object even if a callback
		// replaces it meanwhile.
		final SignalStrength signalStrength = this.signalStrength;
		if (signalStrength == null) return;

		// Use the probe's reading first when probing is forced or mobile data is on
		int probeSignal = 0;

		// Any failure from the probe is swallowed and the SignalLevels cascade runs instead.
		try {
			if (forceProbe || isMobileDataOn()) {
				if (probe == null) {
					probe = new SignalStrengthProbe(appContext);
				}
				probeSignal = probe.getSignalLevel(signalStrength, serviceState);

				// Integer.MAX_VALUE and non-positive readings fall through; otherwise the reading
				// is scaled by 25 and capped, so 3 becomes 75 and 5 becomes 100.
				if (probeSignal != Integer.MAX_VALUE && probeSignal > 0) {
					probeSignal = Math.min(probeSignal * 25, 100);
					setLevel(false, probeSignal);
					return;
				}
			}
		} catch (final Throwable t) {
		}

		// Integer arithmetic: a reading of 4 gives 20/4 = 5 and 3 gives 15/4 = 3; setLevel then
		// multiplies by 20, so 5 reports 100, while a negative result hands over to the branches
		// below.
		final int dbm = SignalLevels.getLteDbmLevel(signalStrength) * 5 / 4;
				if (dbm >= 0) {
					setLevel(true, dbm);
				} else {
					if (signalStrength.isGsm() && SignalLevels.isLevelAvailable()) {
						final int value = SignalLevels.getGsmSignalLevel(signalStrength) * 5 / 4;
						// A non-positive scaled GSM level falls back to the combined GSM reading.
						setLevel(true, value > 0 ? value : SignalLevels.getCombinedGsmLevel(signalStrength));
					} else if (signalStrength.isGsm() && SignalLevels.getCombinedGsmLevel(signalStrength) > 0) {
						setLevel(true, SignalLevels.getCombinedGsmLevel(signalStrength));
					} else if (SignalLevels.isCdma(signalStrength)
							&& !isGsmNetworkType() && SignalLevels
							.getCdmaEcioLevel(signalStrength) > 0) {
						setLevel(true,
								SignalLevels.getCdmaEcioLevel(signalStrength));
					} else if (SignalLevels.isGsmSignal(signalStrength)
							|| (hasFieldD() && networkType == PhoneState.telephonyConst15)) {
						// Taken for a GSM signal, or when the field behind hasFieldD exists and
						// networkType equals PhoneState.telephonyConst15.
						final int value = SignalLevels.getBestSignalLevel(signalStrength);
						setLevel(true, value > 0 ? value : SignalLevels.getCombinedGsmLevel(signalStrength));
					} else {
						if (isGsmNetworkType()) {
							final int value = SignalLevels
									.getEvdoLevel(signalStrength);
							// Only when the EVDO reading is non-positive is a positive GSM level
							// used, stored directly as (level * 100) / 6, so 3 gives 50.
							if (value <= 0) {
								final int value2 = SignalLevels
										.getGsmLevel(signalStrength);
								if (value2 > 0) {
									setLevel(false, (value2 * 100) / 6);
									return;
								}
							}

							setLevel(true, value > 0 ? value : SignalLevels
									.getCdmaEcioLevel(signalStrength));
						} else if (SignalLevels.isCdma(signalStrength)) {
							if (callState == TelephonyManager.CALL_STATE_IDLE
									&& isGsmNetworkType() && !boolValue1) {
								setLevel(true,
										SignalLevels.getEvdoLevel(signalStrength));
							} else {
								// Prefers the CDMA dBm level when the extended setting is on and
								// that level is positive, then the Ec/Io level, and finally the
								// EVDO level when both are non-positive.
								int cdmaLevel = isExtendedSettingOn()
										&& (cdmaLevel = SignalLevels.getCdmaDbmLevel(signalStrength)) > 0 ? cdmaLevel
												: SignalLevels.getCdmaEcioLevel(signalStrength);
								int evdoLevel = cdmaLevel > 0 ? cdmaLevel
										: SignalLevels
										.getEvdoLevel(signalStrength);
								setLevel(true, evdoLevel);
							}
						} else if (networkType == PhoneState.telephonyConst16) {
							final int gsmLevel = SignalLevels
									.getGsmErrorLevel(signalStrength);
							if (gsmLevel > 0) {
								// Same scaling as the GSM fallback above: an error level of 3
								// stores 50 without the factor of 20.
								setLevel(false, (gsmLevel * 100) / 6);
							} else {
								setLevel(false, SignalLevels
										.getCombinedGsmLevel(signalStrength));
							}
						} else {
							final int combinedLevel = SignalLevels
									.getCombinedGsmLevel(signalStrength);
							if (isMobileDataOn()) {
								if (enabled) {
									setLevel(true, combinedLevel);
								} else {
									// Chooses the larger of the probe value and the combined level
									// times 20; with probeSignal 0 and a combined level of 3, 0 <=
									// 60 so setLevel(true, 3) stores 60.
									setLevel(probeSignal <= (combinedLevel * 20),
											probeSignal > (combinedLevel * 20) ? probeSignal
													: combinedLevel);
								}
							} else {
								setLevel(true, combinedLevel);
							}
						}
					}
				}
	}

	/**
	 * isLevel false stores the value as given; true treats it as a bar level and multiplies by 20,
	 * so 3 becomes 60, and either way a refresh is scheduled only while enabled.
	 */
	private final void setLevel(boolean isLevel, int signalLevel) {
		if (!isLevel) {
			this.signalLevel = signalLevel;
		} else {
			this.signalLevel = signalLevel * 20;
		}
		if (enabled) {
			scheduleUpdate();
		}
	}

	public final boolean isMobileDataConnected() {
		return SignalLevels.isMobileDataConnected(connectivity);
	}

	public final boolean isDataSuspended() {
		return telephony.getDataState() == TelephonyManager.DATA_SUSPENDED;
	}

	/**
	 * Checks a string property against an expected value first, then a boolean property; an
	 * exception in either lookup counts as false.
	 */
	private boolean isExtendedSettingOn() {
		boolean extendedSettingOn = false;

		try {
			extendedSettingOn = SystemPropertiesProxy
					.get(appContext, AlarmState.decrypt(""), AlarmState.decrypt(""))
					.equals(AlarmState.decrypt(""));
		} catch (Throwable ignored) {
		}
		
		if (!extendedSettingOn) {		
			try {
				extendedSettingOn = SystemPropertiesProxy.getBoolean(
						appContext,
						AlarmState.decrypt(""), false);
			} catch (Throwable ignored) {
			}
		}

		return extendedSettingOn;
	}

	private int cachedLte = 0;
	/**
	 * Reads an int system property once, with 8 as the default, and caches the outcome: only 10 or
	 * 14 give true, and a failed lookup is cached as false so it is never retried.
	 */
	public final boolean isLteNetwork() {
		if (cachedLte != 0) {
			return cachedLte == 1;
		} else {
			try {
				final int nt = SystemPropertiesProxy.getInt(appContext, AlarmState.decrypt(""), 8);
				int result = (nt == 10 ||
						nt == 14) ? 1
						: (-1);
				cachedLte = result;
				return result == 1;
			} catch (Throwable t ) {
				cachedLte = -1;
				return false;
			}
		}
	}

	/**
	 * Compares the networkType cached by notifyListeners against three PhoneState constants.
	 */
	private boolean isGsmNetworkType() {
		return networkType == PhoneState.telephonyConst4
				|| networkType == PhoneState.telephonyConst5
				|| networkType == PhoneState.telephonyConst6;
	}

}
