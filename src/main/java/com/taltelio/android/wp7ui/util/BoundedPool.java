package com.taltelio.android.wp7ui.util;

/**
 * A bounded object pool.
 */
public final class BoundedPool<T extends Poolable<T>> implements ObjectPool<T> 
{
	private T head;
	private int size;
	
	private final int maxSize;
	private final boolean unlimited;
	private final ObjectFactory<T> factory;
	
	public BoundedPool(final ObjectFactory<T> factory) {
		this.factory = factory;
		maxSize = 2;
		unlimited = false;
	}

	/* (non-Javadoc)
	 * @see com.taltelio.android.wp7ui.util.ObjectPool#acquire()
	 */
	@Override
	public final T acquire() {
		T t;
		if(head != null) {
			t = head;
			head = head.getNext();
			size--;
		}
		else {
			t = factory.create();
		}
		
		if(t != null) {
			t.setNext(null);
		}
		
		return t;
	}

	/* (non-Javadoc)
	 * @see com.taltelio.android.wp7ui.util.ObjectPool#release(T)
	 */
	@Override
	public final void release(final T obj) {
		if(unlimited || size < maxSize) {
			size++;
			obj.setNext(head);
			head = obj;
		}
		else factory.destroy(obj);
	}

}
