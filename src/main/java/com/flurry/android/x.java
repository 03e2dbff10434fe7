/*
 * Runnable that calls FlurryAgent.access$800 with its context only while the agent's y is false,
 * and then always calls access$1100 with the context and b.
 */
package com.flurry.android;

import android.content.Context;

final class x implements Runnable {

    private Context a;

    private boolean b;

    private FlurryAgent c;

    x(FlurryAgent session,Context context, boolean restart) {
        this.c = session;
        this.a = context;
        this.b = restart;
    }

    @Override
    public final void run() {
        if (!c.y) {
            FlurryAgent.access$800(c, a);
        }
        FlurryAgent.access$1100(c, a, b);
    }
}
