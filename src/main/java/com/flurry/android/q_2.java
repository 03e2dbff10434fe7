/*
 * Wraps android.util.Log with a process-wide mute switch and a minimum level. Each method returns
 * 0 without logging when muted or when the threshold is above its own level; otherwise it returns
 * the result of the matching Log call.
 */
package com.flurry.android;

import android.util.Log;

/**
 * Flurry's internal debugging log.
 * 
 */
final class q_2 {
    /**
     * Set to true by a(); none of the methods shown here sets it back, so once muted, every method
     * returns 0.
     */
    private static boolean a = false;
    /**
     * Threshold checked by every method. At WARN, the debug and info variants return 0, while the
     * warn and error variants pass the message to Log.
     */
    private static int b = Log.WARN;
    // null out logs
    static void a() {
        a = true;
    }

    static int a(String tag, String msg, Throwable exc) {
        if (a || b > Log.DEBUG) {
            return 0;
        }

        return Log.d(tag, msg, exc);
    }

    static int a(String tag, String msg) {
        if (a || b > Log.DEBUG) {
            return 0;
        }

        return Log.d(tag, msg);
    }

    static int b(String tag, String msg, Throwable exc) {
        if (a || b > Log.ERROR) {
            return 0;
        }

        return Log.e(tag, msg, exc);
    }

    static int b(String tag, String msg) {
        if (a || b > Log.ERROR) {
            return 0;
        }

        return Log.e(tag, msg);
    }

    static int c(String tag, String msg, Throwable exc) {
        if (a || b > Log.INFO) {
            return 0;
        }

        return Log.i(tag, msg, exc);
    }

    static int c(String tag, String msg) {
        if (a || b > Log.INFO) {
            return 0;
        }

        return Log.i(tag, msg);
    }

    static int d(String tag, String msg) {
        if (a || b > Log.WARN) {
            return 0;
        }

        return Log.w(tag, msg);
    }

}
