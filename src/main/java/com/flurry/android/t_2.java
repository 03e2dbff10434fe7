package com.flurry.android;

import android.content.Context;
import android.os.Handler;

// Resolves a string through O and posts the result in a G task
final class t_2 implements Runnable {

    final O d;

    final String a;

    final Context b;

    final J c;

    t_2(O owner, String key, Context context, J callback) {
        this.d = owner;
        this.a = key;
        this.b = context;
        this.c = callback;
    }

    @Override
    public final void run() {
        final String value = O.access$1100(d, a);

        new Handler().post(new G(this,value));
    }
}
