/*
 * Finds a signal-level service object and calls its methods by reflection. It first tries an
 * instance built from a class in a DEX whose path comes from system resources, then
 * Context.getSystemService. The constructor settles which object backs the instance. isEnabled and
 * getSignalLevel look up their Methods once and cache them in static fields shared by every
 * instance. They fall back to false, or to StatusBarUtils.getSignalLevel, when the service is
 * absent or a call throws.
 */
package com.taltelio.android.wp7ui.statusbar;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;

import dalvik.system.DexClassLoader;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ExtendedServiceBridge {
	
	private static final String TAG = ExtendedServiceBridge.class.getSimpleName();
	
	/**
	 * Cached from the class of whichever service object first reaches the calling method; later
	 * instances reuse them without checking their own service's class.
	 */
	private static Method isExtendedEnabledMethod, getExtendedLevelMethod,
		isFallbackEnabledMethod;
	/**
	 * Built once by loadRemoteService and reused by every later bridge.
	 */
	private static DexClassLoader dexLoader;
	
	/**
	 * Shared by all instances; the constructor may overwrite it with the value read through
	 * contextServiceField before the system-service lookup, so the change affects later bridges
	 * too.
	 */
	public static String serviceName = AlarmState.decrypt("");
	
	private Object service;
	private final Context context;
	/**
	 * new Handler() binds to the looper of the thread that constructs the bridge; it is handed to
	 * the DEX-loaded service constructor.
	 */
	private final Handler handler = new Handler();
	
	// Context field whose value may give the service name to look up.
	private static Field contextServiceField;
	
	/**
	 * Resolved against the system package; getIdentifier returns 0 when a name is not found, which
	 * makes the later resource reads throw NotFoundException.
	 */
	private static final int flagResId;
	private static final int dexPathResId;
	private static final int libraryPathResId;
	
	static {
		try {
			try {
				contextServiceField = Context.class
					.getDeclaredField(AlarmState.decrypt(""));
			} catch (NoSuchFieldException missing) { }
			// The second field name is tried only when the first lookup failed; any exception
			// leaves contextServiceField null, and the constructor then skips it.
			if (contextServiceField == null) {
				contextServiceField = Context.class
						.getDeclaredField(AlarmState.decrypt(""));
			}
			if (contextServiceField != null) {
				contextServiceField.setAccessible(true);
			}
		} catch (Exception ignored) { }
		
		flagResId = Resources.getSystem().getIdentifier(
			AlarmState.decrypt(""),
			AlarmState.decrypt(""),
			AlarmState.decrypt(""));
		
		dexPathResId = Resources.getSystem().getIdentifier(
			AlarmState.decrypt(""),
			AlarmState.decrypt(""),
			AlarmState.decrypt(""));
		
		libraryPathResId = Resources.getSystem().getIdentifier(
				AlarmState.decrypt(""),
				AlarmState.decrypt(""),
				AlarmState.decrypt(""));
	}
	
	public ExtendedServiceBridge(Context context) {
		this.context = context;
		
		Object obj = null;
		
		// Try to load the service from the system DEX.
		try {
			obj = loadRemoteService(this.context, this.handler);
			if (obj != null) {
				this.service = obj;
			}
		} catch (Throwable ignored) { }
		
		// Otherwise fall back to a system service, then to the known labels.
		if (obj == null) {
			if (contextServiceField != null) {
				try {
					final Object fieldValue = 
						contextServiceField.get(this.context);
					if (fieldValue != null) {
						serviceName = fieldValue.toString();
					}
				} catch (Throwable ignored) { }
			}
			this.service = context.getSystemService(serviceName);
			obj = this.service;
		}
		
		// Each label is tried in array order and the first non-null service wins; if none match,
		// service stays null and the public methods return their defaults.
		if (obj == null) {
			for (final String label : StatusLabels.labels) {
				obj = context.getSystemService(label);
				if (obj != null) {
					this.service = obj;
					break;
				}
			}
		}
	}
	
	
	/**
	 * Reads a boolean flag from the system resources; false if the resource is missing.
	 */
	public static final boolean isExtendedEnabled() {
		boolean enabled;
		try {
			enabled = Resources.getSystem().getBoolean(flagResId);
		} catch (Resources.NotFoundException e) {
			enabled = false;
		}
		return enabled;
	}

	/**
	 * Tries loading the service from a DEX named in the system resources.
	 * Returns null if it cannot be loaded.
	 */
	private static Object loadRemoteService(Context context, Handler handler) {
		Object service = null;
		try {
			final boolean enabled = isExtendedEnabled();
			
			DexClassLoader loader = null;
			// The loader is built only when the flag resource reads true, using this app's cache
			// dir as its optimized-output directory and the system class loader as parent.
			if (enabled) {
				if (dexLoader == null) {
					final String dexPath = Resources.getSystem().getString(dexPathResId);
					final String libPath = Resources.getSystem().getString(libraryPathResId);

					dexLoader = new DexClassLoader(dexPath,
							new ContextWrapper(context).getCacheDir().getAbsolutePath(),
							libPath,
							ClassLoader.getSystemClassLoader());
				}
				loader = dexLoader;
			}
			
			final IBinder binder = (IBinder) context.getSystemService(AlarmState.decrypt(""));
			// Convert the raw binder into a wrapper object. 
			if (binder != null) {
				// The raw binder is wrapped by a static method of a loaded class that takes one
				// IBinder. The wrapper and handler then go to the constructor at index 1 of the
				// service class's getDeclaredConstructors. Any Throwable along the way makes the
				// method return null.
				final Class<?> binderWrapperClass = loader.loadClass(AlarmState.decrypt(""));
				if (binderWrapperClass != null) {
					final Method binderWrapMethod = binderWrapperClass
							.getDeclaredMethod(AlarmState.decrypt(""), IBinder.class);
					Object binderWrapper = null;
					if (binderWrapMethod != null) {
						binderWrapMethod.setAccessible(true);
						binderWrapper = binderWrapMethod.invoke(null, binder);
					}
					if (binderWrapper != null) {
						final Class<?> serviceClass = loader
								.loadClass(AlarmState.decrypt(""));
						// Create an instance from the wrapper and handler. 
						if (serviceClass != null) {
							final Constructor<?>[] serviceCtors = serviceClass.getDeclaredConstructors();
							final Constructor<?> serviceCtor = serviceCtors[1];
							service = serviceCtor.newInstance(binderWrapper, handler);
						}
					}
				}
			}
		} catch (Throwable ignored) { }
		return service;
	}
	
	public final boolean isEnabled() {
		boolean enabled = false;
		if (service != null) {
			try {
				if (isExtendedEnabledMethod == null) {
					isExtendedEnabledMethod = service.getClass()
							.getDeclaredMethod(AlarmState.decrypt(""));
				}
				if (isExtendedEnabledMethod != null) {
					isExtendedEnabledMethod.setAccessible(true);
					enabled = (Boolean) isExtendedEnabledMethod.invoke(service);
				}
			} catch (Throwable ignored) { }
			if (enabled) {
				return true;
			} else {
				// Fall back to a second check on the service.
				try {
					if (isFallbackEnabledMethod == null) {
						isFallbackEnabledMethod = service.getClass()
								.getDeclaredMethod(AlarmState.decrypt(""));
					}
					if (isFallbackEnabledMethod != null) {
						isFallbackEnabledMethod.setAccessible(true);
						enabled = (Boolean) isFallbackEnabledMethod.invoke(service);
					}
				} catch (Throwable ignored) { }
			}
		}
		return enabled;
	}
	
	public final int getSignalLevel(int signal) {
		// Computed first so it stands as the result when there is no service or the reflective
		// lookup or call fails; the service method receives the raw signal and the constant 5.
		int level = StatusBarUtils.getSignalLevel(signal);
		if (service != null) {
			try {
				if (getExtendedLevelMethod == null) {
					getExtendedLevelMethod = service.getClass()
						.getDeclaredMethod(AlarmState.decrypt(""), 
								Integer.TYPE, Integer.TYPE);
				}
				if (getExtendedLevelMethod != null) {
					getExtendedLevelMethod.setAccessible(true);
					level = (Integer) getExtendedLevelMethod
						.invoke(service, signal, 5);
				}
			} catch (Throwable ignored) { }
		}
		return level;
	}
	
}
