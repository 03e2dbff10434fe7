package com.taltelio.android.wp7bar;

import android.os.IBinder;
import android.os.IInterface;

import java.lang.reflect.Method;

/**
 * A resource for loading an internal Android system service by using reflection.
 * 
 * This is using internal Android APIs - so don't use any of this lightly.
 */
public final class ServiceLocator {
	
	private static IBinder serviceManagerBinder;
	
	private static IInterface serviceManagerInterface;
	
	// Constants.
	public static final String TAG = ServiceLocator.class.getSimpleName();
	/** A system property read once when the class is loaded. */
	public static final String propertyValue = System.getProperty(ServiceForegroundCompat.decryptString(""));
	
	// -------------------------------------------------
	// -------------  Private methods  -----------------
	// -------------------------------------------------
	
	/**
	 * Get the service manager's binder instance.
	 * @return The binder if successful, or null if not.
	 */
	private static IBinder getServiceManagerBinder() {
		if (serviceManagerBinder != null)
			return serviceManagerBinder;
		try {
			Class<?> smClass = Class.forName(ServiceForegroundCompat.decryptString(""));
			if (smClass == null) return null;
			Method getServiceMethod = smClass.getMethod(ServiceForegroundCompat.decryptString(""));
			if (getServiceMethod == null) return null;
			getServiceMethod.setAccessible(true);
			serviceManagerBinder = (IBinder) getServiceMethod.invoke(null);
		} catch (Throwable e) {
			// Leave the binder unset.
		}
		return serviceManagerBinder;
	}
	
	/**
	 * Get the service manager's interface instance.
	 * @return The interface if successful, or null if not.
	 */
	private static IInterface getServiceManagerInterface() {
		if (serviceManagerInterface != null)
			return serviceManagerInterface;
		try {
			Class<?> smClass = Class.forName(ServiceForegroundCompat.decryptString(""));
			if (smClass == null) return null;
			Method asInterfaceMethod = smClass.getMethod(ServiceForegroundCompat.decryptString(""),
					new Class[] {
						IBinder.class	
			});
			if (asInterfaceMethod == null) return null;
			asInterfaceMethod.setAccessible(true);
			serviceManagerInterface = (IInterface) asInterfaceMethod.invoke(null, getServiceManagerBinder());
		} catch (Throwable e) {
			// Leave the interface unset.
		}
		return serviceManagerInterface;
	}
	
	/**
	 * Get a given service's binder value.
	 * @param serviceName The name of the service to retrieve the value of its binder.
	 * @return The binder if successful, or null if not.
	 */
	private static IBinder getServiceBinder(final String serviceName) {
		IBinder serviceBinder = null;
		try {
			IInterface serviceManager = getServiceManagerInterface();
			// Get the service's binder by name from the service manager.
			Method serviceBinderMethod = serviceManager.getClass().getMethod(ServiceForegroundCompat.decryptString(""),
					new Class[] {
						String.class
			});
			if (serviceBinderMethod == null) return serviceBinder;
			serviceBinderMethod.setAccessible(true);
			serviceBinder = (IBinder) serviceBinderMethod.invoke(serviceManager, serviceName);
		} catch (Throwable e) {
			serviceBinder = null;
		}
		return serviceBinder;
	}
	
	// -------------------------------------------------
	// --------------  Public methods  -----------------
	// -------------------------------------------------
	
	/**
	 * Gets an Android system service's interface that can be type cast to the
	 * desired interface class.
	 * @param serviceName The name of the service.
	 * @param interfacePath The full class name of the interface to get a reference to.
	 * @return The interface, or null on error.
	 */
	public static final IInterface getServiceInterface(final String serviceName, 
			final String interfacePath) {
		try {
			// Get an interface reference for the given service.
			Class<?> smClass = Class.forName(interfacePath);
			if (smClass == null) return null;
			// Make sure the service manager interface is retrieved.
			getServiceManagerInterface();
			// Initialize the service's interface given its binder value.
			Method asInterfaceMethod = smClass.getMethod(ServiceForegroundCompat.decryptString(""),
					new Class[] {
						IBinder.class	
			});
			if (asInterfaceMethod == null) return null;
			asInterfaceMethod.setAccessible(true);
			return (IInterface) asInterfaceMethod.invoke(null, getServiceBinder(serviceName));
		} catch (Throwable e) {
			// Fall through.
		}
		// Nothing was retrieved on error.
		return null;
	}
}
