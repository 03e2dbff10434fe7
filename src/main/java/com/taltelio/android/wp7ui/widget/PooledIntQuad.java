/*
 * Holds four ints. Up to five released instances are kept in a static pool shared across threads.
 * obtain fills a pooled or new instance, and recycle returns it only while the pool has room.
 */
package com.taltelio.android.wp7ui.widget;

import java.util.ArrayList;

/**
 *  Holder of four int values, recycled through a small shared pool.
 */
final class PooledIntQuad
{
    public int start, end;
    int extra;
    public int kind;

    /**
     * Every access is guarded by this list's own monitor.
     */
    private static ArrayList<PooledIntQuad> sPool = new ArrayList<PooledIntQuad>(5);

    private PooledIntQuad() {}

    /**
     * Callers must stop using an instance after recycle, since a later obtain may hand it out
     * again.
     */
    static PooledIntQuad obtain(int kind, int start, int end, int extra)
    {
        PooledIntQuad quad = takeFromPool();
        quad.kind = kind;
        quad.start = start;
        quad.end = end;
        quad.extra = extra;
        return quad;
    }

    private static PooledIntQuad takeFromPool()
    {
        synchronized (sPool)
        {
            PooledIntQuad quad = null;

            int size = sPool.size();
            if (size > 0)
            {
                // Takes the oldest pooled instance and zeroes it; new instances start at zero
                // anyway.
                quad = sPool.remove(0);
            }
            else
            {
                return new PooledIntQuad();
            }

            quad.start = 0;
            quad.end = 0;
            quad.extra = 0;
            quad.kind = 0;
            return quad;
        }
    }

    public final void recycle()
    {
        synchronized (sPool)
        {
            // Once five are held, further instances are left to the garbage collector.
            if (sPool.size() < 5)
            {
                sPool.add(this);
            }
        }
    }
}
