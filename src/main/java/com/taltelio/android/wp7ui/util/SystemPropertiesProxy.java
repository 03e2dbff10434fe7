package com.taltelio.android.wp7ui.util;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * A thin proxy over Android's SystemProperties class for access to private system properties
 * from apps.
 * 
 */
public final class SystemPropertiesProxy {

	private static final String SYSTEM_PROPERTIES_CLASS = SynchronizedPool.decrypt("");
	private static Class<?> cachedClass = null;
	
	private SystemPropertiesProxy() {}

	private static final Class<?> getSystemPropertiesClass(Context c) 
	{
		if(cachedClass != null) return cachedClass;
		
		try {
			cachedClass = c.getClassLoader().loadClass(SynchronizedPool.decrypt(""));
		} catch (ClassNotFoundException e) {}	
		
		return cachedClass;	
	}
	
    public static String get(Context context, String key) 
    	throws IllegalArgumentException 
    {
        String result = SynchronizedPool.decrypt("");
        
        try {
        	Class<?> cachedClass = getSystemPropertiesClass(context);
        	if(cachedClass == null) return result;
        	
    		Method get = cachedClass.getDeclaredMethod(
			SynchronizedPool.decrypt(""), String.class);
    		get.setAccessible(true);
    		result = (String) get.invoke(cachedClass, key);
        } 
        catch (IllegalArgumentException iae) { throw iae; }
        catch (Throwable e) {
            result = SynchronizedPool.decrypt("");
        }
        
        return result;
    }
    
    public static String get(Context context, String key, String def) 
    	throws IllegalArgumentException 
    {
        String result = def;
        
        try {
        	Class<?> cachedClass = getSystemPropertiesClass(context);
        	if(cachedClass == null) return result;
        	
    		Method get = cachedClass.getDeclaredMethod(
			SynchronizedPool.decrypt(""), 
			String.class, String.class);
    		get.setAccessible(true);
    		result = (String) get.invoke(cachedClass, key, def);
        } 
        catch (IllegalArgumentException iae) { throw iae; }
        catch (Throwable e) {
            result = def;
        }
        
        return result;
    }
 
    public static Integer getInt(Context context, String key, int def)
    	throws IllegalArgumentException 
    {
        Integer result = Integer.valueOf(def);
        
        try {
        	Class<?> cachedClass = getSystemPropertiesClass(context);
        	if(cachedClass == null) return result;
        	
        	Method get = cachedClass.getDeclaredMethod(
        	SynchronizedPool.decrypt(""), 
        	String.class, int.class);
        	get.setAccessible(true);
            result = (Integer)get.invoke(
            cachedClass, key, Integer.valueOf(def));
        } 
        catch (IllegalArgumentException iae) { throw iae; }
        catch (Throwable e) {
        	result = Integer.valueOf(def);
        }
        
        return result;
    }
    
    public static Long getLong(Context context, String key, long def) 
    	throws IllegalArgumentException 
    {
    	Long result = Long.valueOf(def);
    	
	    try {
	    	Class<?> cachedClass = getSystemPropertiesClass(context);
	    	if(cachedClass == null) return result;
	    	
	    	Method get = cachedClass.getDeclaredMethod(
			SynchronizedPool.decrypt(""), 
			String.class, long.class);
	    	get.setAccessible(true);
	        result = (Long)get.invoke(
	        cachedClass, key, Long.valueOf(def));
	    } 
	    catch (IllegalArgumentException iae) { throw iae; }
	    catch (Throwable e) {
	    	result = Long.valueOf(def);
	    }
	    
	    return result;
    }
    
    public static Boolean getBoolean(Context context, String key, 
    		boolean def) throws IllegalArgumentException 
    {
    	Boolean result = Boolean.valueOf(def);
    	
    	try {
        	Class<?> cachedClass = getSystemPropertiesClass(context);
        	if(cachedClass == null) return result;
        	
	    	Method get = cachedClass.getDeclaredMethod(
			SynchronizedPool.decrypt(""), 
			String.class, boolean.class);
	    	get.setAccessible(true);
	        result = (Boolean) get.invoke(
	        cachedClass, key, Boolean.valueOf(def));
	    } 
	    catch (IllegalArgumentException iae) { throw iae; }
	    catch (Throwable e) {
	    	result = Boolean.valueOf(def);
	    }
	    
	    return result;
    }
    
    public static void set(Context context, String key, String val) 
    	throws IllegalArgumentException 
    {
        try {
        	Class<?> cachedClass = getSystemPropertiesClass(context);
        	if(cachedClass == null) return;
        	
        	Method get = cachedClass.getDeclaredMethod(
        	SynchronizedPool.decrypt(""), 
        	String.class, String.class);
        	get.setAccessible(true);
        	get.invoke(cachedClass, key, val);
        } 
        catch (IllegalArgumentException iae) { throw iae; }
        catch (Throwable e) {}
    }

}
