package com.flurry.android;

import android.content.Context;

final class x implements Runnable {

    private Context a;

    private boolean b;

    private f_2 c;

    x(f_2 session,Context context, boolean restart) {
        this.c = session;
        this.a = context;
        this.b = restart;
    }

    @Override
    public final void run() {
        if (!c.y) {
            f_2.access$800(c, a);
        }
        f_2.access$1100(c, a, b);
    }
}
