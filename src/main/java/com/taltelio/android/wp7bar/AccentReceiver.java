/*
 * Handles one broadcast action that carries an int color extra. It ignores null intents, other
 * actions, a missing extra and colors the Theme does not know. Otherwise it stores the color in
 * the app settings and applies it as the current accent.
 */
package com.taltelio.android.wp7bar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives an accent color broadcast and applies the color if the theme knows it.
 */
public final class AccentReceiver extends BroadcastReceiver {
    
    public static final String
    
        TAG = AccentReceiver.class.getSimpleName(),
        
        packageName = AccentReceiver.class.getPackage().getName();
    
    @Override
    public void onReceive(final Context context, final Intent intent) {
        
        // A null intent or a null action returns before any lookup.
        if (intent == null) {
            return;
        }
        
        final String action = intent.getAction();
        
        if (action == null) {
            return;
        }
        
        if (!action.equals(ServiceForegroundCompat.decryptString(""))) {
            return;
        }
        
        // Integer.MAX_VALUE is the default when the extra is missing. A sender that puts exactly
        // that value is treated the same way and ignored.
        final int accent = intent.getIntExtra(ServiceForegroundCompat.decryptString(""), Integer.MAX_VALUE);
        new StringBuilder(ServiceForegroundCompat.decryptString(""))
                .append(Integer.toString(accent))
                .append(ServiceForegroundCompat.decryptString(""));
        
        if (accent == Integer.MAX_VALUE) {
            return;
        }
        
        final boolean hasAccent = theme.Theme.hasColor(accent);
        // Masking keeps the low 24 bits and drops the alpha. For example, 0xFF1BA1E2 becomes
        // 0x1BA1E2.
        final String colorString = String.format(ServiceForegroundCompat.decryptString(""), accent & 0xFFFFFF);
        new StringBuilder(ServiceForegroundCompat.decryptString(""))
                .append(colorString)
                .append(ServiceForegroundCompat.decryptString(""))
                .append(Boolean.toString(hasAccent))
                .append(ServiceForegroundCompat.decryptString(""));
        
        // Colors the Theme lacks are ignored, so settings never store an accent the picker does
        // not offer.
        if (!hasAccent) {
            return;
        }
        
        // The settings lookup is given the application context rather than the receiver's context.
        final Context appContext = context.getApplicationContext();
        AppSettings.getInstance(appContext).setBackgroundColor(accent);
        theme.Theme.setAccent(accent);
        
    }
    
}
