/*
 * Checks three utilities under Robolectric: a SynchronizedPool over a BoundedPool keeps two
 * released items and hands the rest to the factory's destroy, PooledIntQuad.obtain reuses a
 * recycled instance with new values, and SystemPropertiesProxy falls back to the caller's default.
 */
package com.taltelio.android.wp7ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.taltelio.android.wp7ui.util.BoundedPool;
import com.taltelio.android.wp7ui.util.ObjectFactory;
import com.taltelio.android.wp7ui.util.Poolable;
import com.taltelio.android.wp7ui.util.SynchronizedPool;
import com.taltelio.android.wp7ui.util.SystemPropertiesProxy;

/** The pools reuse what they keep and destroy only what they cannot keep; the properties proxy. */
@RunWith(RobolectricTestRunner.class)
public class ToolkitPoolsTest {
	static final class Item implements Poolable<Item> {
		private Item next;
		public Item getNext() { return next; }
		public void setNext(Item n) { next = n; }
	}

	@Test
	public void boundedPoolKeepsTwoAndDestroysTheRest() {
		// Collects, in order, each item the pool passes to destroy.
		final List<Item> destroyed = new ArrayList<Item>();
		SynchronizedPool<Item> pool = new SynchronizedPool<Item>(new BoundedPool<Item>(new ObjectFactory<Item>() {
			public Item create() { return new Item(); }
			public void destroy(Item obj) { destroyed.add(obj); }
		}));
		Item a = pool.acquire(), b = pool.acquire(), c = pool.acquire();
		pool.release(a);
		pool.release(b);
		// With a and b already held, this third release finds no room, so c is destroyed rather
		// than kept.
		pool.release(c);
		assertEquals(1, destroyed.size());
		assertSame(c, destroyed.get(0));
		// Kept items come back last released first: b, then a.
		assertSame(b, pool.acquire());
		assertSame(a, pool.acquire());
		// Now empty, the pool creates a fresh item, not the destroyed c.
		assertNotSame(c, pool.acquire());
	}

	@Test
	public void intQuadIsReusedFromThePool() {
		PooledIntQuad first = PooledIntQuad.obtain(1, 2, 3, 4);
		first.recycle();
		// recycle put the object back, so obtain(5, 6, 7, 8) returns that same object with its
		// fields rewritten: kind 5 and extra 8, not 1 and 4.
		PooledIntQuad again = PooledIntQuad.obtain(5, 6, 7, 8);
		assertSame(first, again);
		assertEquals(5, again.kind);
		assertEquals(8, again.extra);
	}

	@Test
	public void systemPropertiesFallBackToTheDefault() {
		// The class and method names are hidden strings (""), so no class loads and every read gives the default.
		assertEquals(Integer.valueOf(7), SystemPropertiesProxy.getInt(RuntimeEnvironment.getApplication(), "ro.build.type", 7));
		assertEquals("none", SystemPropertiesProxy.get(RuntimeEnvironment.getApplication(), "ro.build.type", "none"));
	}
}
