/*
 * Computes a signal-strength level by loading a hidden class from a system app's code, feeding it
 * a SignalStrength and ServiceState, running its update method and reading the result back through
 * reflection. The constructor prepares a wrapped context and a PathClassLoader. getSignalLevel
 * lazily loads and instantiates the class, swaps its battery-stats field for a MockBatteryStats,
 * and tries several fields, ending with an int[][] table search in findLevelIndex.
 * ServiceMockContext injects mock notification and status bar services into whatever the hidden
 * instance obtains through its context. Integer.MAX_VALUE marks "no level" throughout, and every
 * reflective step swallows its failures so a missing member only narrows the result.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.android.internal.app.IBatteryStats;

import dalvik.system.PathClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.WeakHashMap;

/**
 * All state is per probe, and getSignalLevel is the entry point; unregisterListeners can also be
 * called directly to detach the loaded instance from telephony and broadcasts.
 */
public final class SignalStrengthProbe {
	// -----------------------------------------------------------------------
	// Constants:
	public static final String TAG = SignalStrengthProbe.class.getSimpleName();
	
	/**
	 * Names of fields that findLevelIndex tries, in this order, as int[][] tables; the first table
	 * holding the level decides the result, so order matters when several match.
	 */
	private static final String[] candidateFieldNames = {
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""),
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""),
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""),
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""),
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""), 
		AlarmState.decrypt(""),
		AlarmState.decrypt(""),
		AlarmState.decrypt(""),
		AlarmState.decrypt(""),
		AlarmState.decrypt("")
	};
	
	static {
		// Try two approaches at replacing the battery stats field
		// Approach #1) Find the field with the correct name:
		boolean found = false;
		// Swaps the static IBatteryStats reference in a holder class once per class load, before
		// any probe builds the hidden instance; every failure is silently ignored.
		try {
			final Class<?> statsHolderClass = Class.forName(AlarmState.decrypt(""));
			if (statsHolderClass != null) {
				Field batteryStatsField = statsHolderClass.getDeclaredField(AlarmState.decrypt(""));
				if (batteryStatsField != null) {
					batteryStatsField.setAccessible(true);
					batteryStatsField.set(null, new MockBatteryStats());
					found = true;
				}
			}
		} catch (Throwable th) { }
		// Approach #2) Replace every field of type IBatteryStats:
		if (!found) try {
			final Class<?> statsHolderClass = Class.forName(AlarmState.decrypt(""));
			if (statsHolderClass != null) {
				// One try encloses the whole loop, so the first field whose set throws ends the
				// scan and leaves later fields untouched.
				Field[] staticFields = statsHolderClass.getDeclaredFields();
				for (Field field : staticFields) {
					field.setAccessible(true);
					if (IBatteryStats.class.equals(field.getType())) {
						field.set(null, new MockBatteryStats());
					}
				}
			}
		} catch (Throwable th) { }
	}
	
	// -----------------------------------------------------------------------
	// State variables:
	private final Context context;
	/**
	 * Per-name field lookups for findLevelIndex; weak keys let entries drop when the name string
	 * is no longer reachable, which only costs a fresh getDeclaredField. unregisterListeners
	 * clears it.
	 */
	private WeakHashMap<String, Field> fieldCache = new WeakHashMap<String, Field>();
	private ApplicationInfo appInfo = null;
	private boolean isSystemApp = false;
	/**
	 * Set once a battery-stats field of the instance has been replaced, making replaceBatteryStats
	 * a no-op afterwards.
	 */
	private boolean statsPatched = false;
	private String sourceDir = null;
	private PathClassLoader classLoader = null;
	/**
	 * Loaded once and reused; stays null, and is retried on every call, while loading fails.
	 */
	private Class<?> targetClass = null;
	/**
	 * Created at most once; it holds its own listeners, which unregisterListeners detaches.
	 */
	private Object targetInstance = null;
	
	// -----------------------------------------------------------------------
	// Constructors:
	public SignalStrengthProbe(Context context) {
		Context systemContext = null;
		try {
			// If that package cannot be found, the caller's own context is wrapped instead.
			systemContext = context.createPackageContext(AlarmState.decrypt(""), 0x07);
		} catch (PackageManager.NameNotFoundException e) {
			systemContext = context;
		}
		// The hidden instance is built with this wrapped context, so its service lookups go
		// through ServiceMockContext.
		this.context = new ServiceMockContext(systemContext);
		
		// Only a system app exposes its source path for the class loader below.
		try {
			// A missing package or a non-system app leaves sourceDir null.
			appInfo = context.getPackageManager().getApplicationInfo(AlarmState.decrypt(""), PackageManager.GET_META_DATA);
			isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM;
			if (isSystemApp) sourceDir = appInfo.sourceDir;
		} catch (PackageManager.NameNotFoundException e) { }
		
		try {
			// If this throws, classLoader stays null and getSignalLevel skips straight to
			// returning Integer.MAX_VALUE.
			classLoader = new PathClassLoader(sourceDir, ClassLoader.getSystemClassLoader());
		} catch (Throwable th) { }
	}
	
	// -----------------------------------------------------------------------
	// Methods:
	public final int getSignalLevel(final SignalStrength signalStrength, final ServiceState serviceState) {
		// Integer.MAX_VALUE means no level; each step below only replaces it when a read succeeds.
		int signalLevel = Integer.MAX_VALUE;
		
		// Load the hidden class, falling back to a second name if the first fails.
		if (classLoader != null && targetClass == null) {
			try {
				targetClass = Class.forName(AlarmState.decrypt(""), true, classLoader);
			} catch (ClassNotFoundException cnfe) {
			} catch (Throwable th) { }
			if (targetClass == null) try {
				targetClass = Class.forName(AlarmState.decrypt(""), true, classLoader);
			} catch (ClassNotFoundException cnfe2) {
			} catch (Throwable th) { }
		}
		
		/**
		 * An instance of the hidden class is fed the signal strength and service
		 * state, its update method is run and the resulting level is read back.
		 */
		if (targetClass != null) {
			try {
				// The simple-name check keeps the Context constructor from being invoked on the
				// second candidate class, which the second pass handles.
				if (targetClass != null && targetInstance == null && AlarmState.decrypt("").equals(targetClass.getSimpleName())) {
					Constructor<?> constructor = targetClass.getConstructor(Context.class);
					if (constructor != null) {
						constructor.setAccessible(true);
						targetInstance = constructor.newInstance(context);
					}
				}
			} catch (Throwable th) { }
			
			try {
				// Runs before the update method so that method reaches the mock, not the real
				// battery stats service.
				if (targetInstance != null) replaceBatteryStats(targetInstance);
			} catch (Throwable th) { }  // replaces IBatteryStats field
			
			try {
				if (targetInstance != null && AlarmState.decrypt("").equals(targetInstance.getClass().getSimpleName())) {
					Field signalStrengthField = targetClass.getDeclaredField(AlarmState.decrypt(""));
					Field serviceStateField = targetClass.getDeclaredField(AlarmState.decrypt(""));
					
					Field levelField = null;
					try {
						levelField = targetClass.getDeclaredField(AlarmState.decrypt(""));
					} catch (Throwable th) { }
					if (levelField == null) try { 
						levelField = targetClass.getDeclaredField(AlarmState.decrypt("")); } catch (Throwable th) { }
						
					Method updateMethod = targetClass.getDeclaredMethod(AlarmState.decrypt(""));
					
					if (targetInstance != null && signalStrengthField != null && serviceStateField != null && updateMethod != null) {
						signalStrengthField.setAccessible(true);
						serviceStateField.setAccessible(true);
						updateMethod.setAccessible(true);
						if (levelField != null) levelField.setAccessible(true);
						
						// Assign and run method
						signalStrengthField.set(targetInstance, signalStrength);
						serviceStateField.set(targetInstance, serviceState);
						updateMethod.invoke(targetInstance);
						
						// The level field may not hold an int.
						if (levelField != null) try {
							// A null field value unboxes into a NullPointerException, caught by
							// the outer handler, leaving signalLevel unchanged.
							signalLevel = (Integer) levelField.get(targetInstance);
						} catch (ClassCastException cce) {
							signalLevel = Integer.MAX_VALUE;
						}
						
						// A stored 0 or negative level also triggers the table search, so a
						// genuine zero is looked up rather than returned directly.
						if (signalLevel == Integer.MAX_VALUE || signalLevel <= 0) try {
							// Last-ditch resort:
							signalLevel = this.findLevelIndex(targetInstance);
						} catch (Throwable th) { }
					}
				} 
			} catch (Throwable th) { }
			
			try {
				if (targetInstance != null) replaceBatteryStats(targetInstance);
			} catch (Throwable th) { }  // replaces IBatteryStats field
			
			try {
				// Second pass for a class whose simple name matches the second expected name; it
				// needs an extra fallback level field and repeats the assign-and-update steps.
				if (targetClass != null && targetInstance == null && AlarmState.decrypt("").equals(targetClass.getSimpleName())) {
					Constructor<?> constructor = targetClass.getConstructor(Context.class);
					if (constructor != null) {
						constructor.setAccessible(true);
						targetInstance = constructor.newInstance(context);
					}
				}
			} catch (Throwable th) { }
			
			try {
				if (targetInstance != null && AlarmState.decrypt("").equals(targetInstance.getClass().getSimpleName())) {
					Field signalStrengthField = targetClass.getDeclaredField(AlarmState.decrypt(""));
					Field fallbackLevelField = targetClass.getDeclaredField(AlarmState.decrypt(""));
					Field serviceStateField = targetClass.getDeclaredField(AlarmState.decrypt(""));
					Field levelField = null;
					
					try {
						levelField = targetClass.getDeclaredField(AlarmState.decrypt(""));
					} catch (Throwable th) { }
						
					Method updateMethod = targetClass.getDeclaredMethod(AlarmState.decrypt(""));
					
					if (targetInstance != null && signalStrengthField != null && fallbackLevelField != null && serviceStateField != null
							&& updateMethod != null) {
						signalStrengthField.setAccessible(true);
						fallbackLevelField.setAccessible(true);
						serviceStateField.setAccessible(true);
						updateMethod.setAccessible(true);
						if (levelField != null) levelField.setAccessible(true);
						
						// Assign and run method:
						signalStrengthField.set(targetInstance, signalStrength);
						serviceStateField.set(targetInstance, serviceState);
						updateMethod.invoke(targetInstance);
						
						// The level field may not hold an int.
						if (levelField != null) try {
							// Unlike the first pass, a ClassCastException here keeps the earlier
							// value; for example a first-pass result of 3 survives when this field
							// is not an Integer.
							signalLevel = (Integer) levelField.get(targetInstance);
						} catch (ClassCastException cce) { }
						
						// This fallback field is required: if it is missing, getDeclaredField
						// throws and the whole second pass is skipped.
						if (signalLevel == Integer.MAX_VALUE || signalLevel <= 0) {
							signalLevel = (Integer) fallbackLevelField.get(targetInstance);
						}
						
						// Only MAX_VALUE or exactly 0 triggers the search here; a negative
						// fallback value is returned as is.
						if (signalLevel == Integer.MAX_VALUE || signalLevel == 0) try {
							// Last-ditch resort:
							signalLevel = this.findLevelIndex(targetInstance);
						} catch (Throwable th) { }
					}
				}
			} catch (Throwable th) { }
		} // targetClass != null
		
		// Runs on API 11 and later after every call, so the instance is detached each time and
		// fieldCache is emptied between calls.
		if (targetInstance != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
			this.unregisterListeners();
		return signalLevel;
	} // getSignalLevel(SignalStrength, ServiceState)
	
	/**
	 * Replaces the IBatteryStats field of the given object with a mock instance,
	 * first by field name, then by field type.
	 * 
	 * @hide
	 */
	private final void replaceBatteryStats(final Object targetInstance) {
		// Tries the field by name first, then falls back to scanning every declared field by type.
		boolean replaced = false;
		if (!statsPatched) try {
			Field batteryStatsField = targetInstance.getClass().getDeclaredField(AlarmState.decrypt(""));
			if (batteryStatsField != null) {
				batteryStatsField.setAccessible(true);
				batteryStatsField.set(targetInstance, new MockBatteryStats());
				replaced = true;
			}
		} catch (Throwable th) {
		} finally {
			// Marking statsPatched only after a successful set lets a later call retry when the
			// named field was missing or refused the write.
			if (replaced) try {
				statsPatched = true;
			} catch (Throwable th) { }
		} 
		if (!statsPatched && !replaced) {
			// Try every declared field of the object for one of type IBatteryStats.
			try {
				Field[] fields = targetInstance.getClass().getDeclaredFields();
				// Each field has its own try, so one failing field does not stop the rest of the
				// scan.
				for (Field field : fields) try {
					field.setAccessible(true);
					if (IBatteryStats.class.equals(field.getType())) {
						field.set(targetInstance, new MockBatteryStats());
						statsPatched = true;
					}
				} catch (Throwable throwable) { }
			} catch (Throwable th) { }
		}
	} // replaceBatteryStats()
	
	/**
	 * Returns the column index of the instance's current level inside the first candidate int[][]
	 * that contains it, or Integer.MAX_VALUE. Example: level 21 in {{10,11,12},{20,21,22}} yields
	 * 1.
	 */
	private final int findLevelIndex(Object instance) {
		int iconTotal = Integer.MAX_VALUE;
		
		try {
			// First, get the signal level:
			final Field levelField = instance.getClass().getDeclaredField(AlarmState.decrypt(""));
			
			if (levelField != null) {
				levelField.setAccessible(true);
				iconTotal = (Integer) levelField.get(instance);
			}
			// The sentinel itself is never searched for, since it would only match by accident.
			if (levelField == null || iconTotal == Integer.MAX_VALUE) return Integer.MAX_VALUE;
		} catch (Throwable th) {
			return Integer.MAX_VALUE;
		}
		
		// Search the candidate int[][] fields for the level; its column index is the result:
		for (String name : candidateFieldNames) try {
			Field field = null;
			
			// Make sure the field exists, and cache it:
			if (fieldCache.containsKey(name)) {
				field = fieldCache.get(name);
			} else field = instance.getClass().getDeclaredField(name);
			
			if (field != null) {
				field.setAccessible(true);
				// Also re-stores cached entries; harmless because the key and field are unchanged.
				fieldCache.put(name, field);
				
				int[][] levels = null;
				
				try {
					levels = (int[][]) field.get(instance);
				} catch (ClassCastException cce) {
					// Not an int[][]; skip the current field.
				}
				
				// Rows are scanned in order and the first match wins, so duplicate values in later
				// rows or columns are never reached.
				if (levels != null && levels.length > 0) {
					for (int levelsIndex = 0; levelsIndex < levels.length; ++levelsIndex) 
						for (int levelIndex = 0; levelIndex < levels[levelsIndex].length; ++levelIndex) {
							if (iconTotal == levels[levelsIndex][levelIndex]) {
								return levelIndex;
							}
						}  // search through the int[][] array
				}
			}  // field exists
		} catch (Throwable signalThrowable) { 
			// Skip the current field.
		}
		return Integer.MAX_VALUE;
	} // findLevelIndex(Object)
	
	public final void unregisterListeners() {
		// Without an instance there is nothing registered, so the method does nothing and leaves
		// fieldCache as it is.
		if (targetInstance != null) {
			fieldCache.clear();
			
			try {
				final Field phoneStateListenerField = targetClass.getDeclaredField(AlarmState.decrypt(""));
				if (phoneStateListenerField != null) {
					phoneStateListenerField.setAccessible(true);
					PhoneStateListener pListener = (PhoneStateListener) phoneStateListenerField.get(targetInstance);
					TelephonyManager tManager = (TelephonyManager) context.getSystemService(AlarmState.decrypt(""));
					// LISTEN_NONE stops the listener from receiving any further phone-state
					// callbacks.
					if (pListener != null) tManager.listen(pListener, PhoneStateListener.LISTEN_NONE);
				}
			} catch (Throwable th) { }  // stop listening for phone state changes
			
			try {
				final Field receiverField = targetClass.getDeclaredField(AlarmState.decrypt(""));
				if (receiverField != null) {
					receiverField.setAccessible(true);
					BroadcastReceiver bReceiver = (BroadcastReceiver) receiverField.get(targetInstance);
					if (bReceiver != null) context.unregisterReceiver(bReceiver);
				}
			} catch (Throwable th) { }  // stop listening for broadcasts
			
			try {
				// Covers the case where the instance itself is a registered receiver; if it is not
				// a BroadcastReceiver or not registered, the exception is ignored.
				context.unregisterReceiver((BroadcastReceiver) targetInstance);
			} catch (Throwable th) { }
		} // targetInstance != null
	}
	
	// -----------------------------------------------------------------------
	// Classes:
	public static final class ServiceMockContext extends ContextWrapper { 
		/**
		 * Resolved lazily on first lookup of a non-matching name; a null result is retried on
		 * later calls.
		 */
		private String statusBarServiceName; 
		
		ServiceMockContext(Context base) { super(base); }
		
		@Override
		public final Object getSystemService(String name) {
			Object ret = null;
			
			if (AlarmState.decrypt("").equals(name)) {
				try {
					ret = super.getSystemService(name);
					if (ret != null) {
						Field mockField = ret.getClass().getDeclaredField(AlarmState.decrypt(""));
						if (mockField != null) {
							mockField.setAccessible(true);
							mockField.set(ret, new MockNotificationManager());
						}
					}
				} catch (Throwable th) { 
					// On any failure the caller gets null rather than the unpatched service.
					ret = null;
				} 
			} else {
				// Passing this wrapper means the name is resolved through the same context the
				// hidden instance uses.
				if (statusBarServiceName == null) 
					statusBarServiceName = StatusBarView.getServiceName(this);
				
				// The status bar service gets a mock as well.
				if (statusBarServiceName != null && statusBarServiceName.equals(name)) {
					try {
						ret = super.getSystemService(name);
						if (ret != null) {
							Field mockField = ret.getClass().getDeclaredField(AlarmState.decrypt(""));
							if (mockField != null) {
								mockField.setAccessible(true);
								mockField.set(ret, new MockStatusBarService());
							}
						}
					} catch (Throwable th) { 
						// As above, a failed patch yields null instead of the real status bar
						// service.
						ret = null;
					}
				} else ret = super.getSystemService(name);
			}
			return ret;
		} // getSystemService(String)
	}; // class ServiceMockContext

} // class SignalStrengthProbe
