package com.taltelio.android.wp7ui.util;

/**
 * Factory for creating and destroying generic objects.
 * 
 */
public interface ObjectFactory<T extends Poolable<T>> 
{    
    /**
     * Create a new T instance, for use in the pool.
     */
    T create();
    
    /**
     * Destroy a T instance which is no longer needed.
     */
    void destroy(T obj);
}
