package com.flurry.android;

import android.os.Handler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps weak references to listeners, drops the ones that were cleared
 * and posts the live ones to a handler through a {@link D} task.
 */
final class p_2 {

    private Handler b, c;

    private List a = new ArrayList();

    private Runnable e;

    private int d;

    p_2(Handler handler, int intervalMs) {
        b = handler;
        c = new Handler();
        d = intervalMs;
        e = new E(this);
        b();
    }

    final synchronized void a() {
        List result = new ArrayList();
        for (WeakReference ref : (List<WeakReference>)a) {
            final I t = (I)ref.get();
            if (t != null) {
                result.add(t);
            }
        }
        c.post(new D(result));
        b();
    }
    // 清理已经断开的事件处理
    private synchronized void b() {
        for (Iterator it = a.iterator();it.hasNext();) {
            WeakReference ref = (WeakReference)it.next();
            if (ref.get() == null) {
                it.remove();
            }
        }
        b.removeCallbacks(e);
        b.postDelayed(e, d);
    }

}
