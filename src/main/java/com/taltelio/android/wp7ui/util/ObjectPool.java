/*
 * Lets a pool hand out objects and take them back; the elements link to one another through
 * Poolable.
 */
package com.taltelio.android.wp7ui.util;

/** A pool of reusable objects. */
public interface ObjectPool<T extends Poolable<T>> {
	T acquire();
	void release(T obj);
}
