package com.flurry.android;

import android.content.Context;

final class v_2 implements Runnable {
    
    final f_2 b;
    
    private boolean c;
    
    final Context a;
    
    v_2(f_2 session, boolean maskedScheduled, Context ctx) {
        this.b = session;
        
        this.c = maskedScheduled;

        this.a = ctx;
    }
    
    @Override
    public final void run() {
        b.j();
        b.l();
        
        if (!c) {
            b.u.postDelayed(new F(this), f_2.k);
        }
        
        if (f_2.q) {
            b.ad.c();
        }
    }

}
