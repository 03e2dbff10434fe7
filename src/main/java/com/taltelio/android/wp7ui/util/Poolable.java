/*
 * Gives each object a next reference that a pool can use to chain it to other free objects.
 */
package com.taltelio.android.wp7ui.util;

/** An object that a pool keeps in a linked list. */
public interface Poolable<T> {
	T getNext();
	void setNext(T next);
}
