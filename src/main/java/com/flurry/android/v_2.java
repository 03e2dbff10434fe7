/*
 * Runnable that calls j() and then l() on the agent. It posts an F task after FlurryAgent.k unless
 * c is set, and calls ad.c() when q is true.
 */
package com.flurry.android;

import android.content.Context;

final class v_2 implements Runnable {
    
    final FlurryAgent b;
    
    private boolean c;
    
    final Context a;
    
    v_2(FlurryAgent session, boolean maskedScheduled, Context ctx) {
        this.b = session;
        
        this.c = maskedScheduled;

        this.a = ctx;
    }
    
    @Override
    public final void run() {
        b.j();
        b.l();
        
        if (!c) {
            b.u.postDelayed(new F(this), FlurryAgent.k);
        }
        
        if (FlurryAgent.q) {
            b.ad.c();
        }
    }

}
