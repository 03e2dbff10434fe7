/*
 * Screen for picking the accent color. onCreate sets the Theme's color names, adds black and
 * white, applies the saved accent and sets the view's title before the layout is inflated. A
 * chosen color is saved and applied, then the screen closes without a transition. Back presses run
 * the swatch animation instead of closing. The Flurry session spans onStart to onStop.
 */
package com.taltelio.android.wp7bar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;

import com.flurry.android.FlurryAgent;
import com.taltelio.android.wp7barfree.R;
import com.taltelio.android.wp7ui.app.WPActivity;
import com.taltelio.android.wp7ui.widget.WPThemeView;

public final class AccentActivity extends WPActivity implements WPThemeView.ColorSelectionListener {
    
    public static final String TAG2 = AccentActivity.class.getSimpleName();

    private WPThemeView themeView;

    private AppSettings accentSettings;

    @Override
    public void onCreate(final Bundle icicle) {
        
        super.statusBarEnabled = false;
        
        // The names come from resources first, and black and white are added afterwards.
        theme.Theme.setColorNames(this.getResources().getStringArray(R.array.accent_colors));
        
        this.accentSettings = AppSettings.getInstance(this);
        
        theme.Theme.addColor(Color.BLACK, this.getString(R.string.black));
        theme.Theme.addColor(Color.WHITE, this.getString(R.string.white));

        // Starts the picker from the color already stored in settings.
        theme.Theme.setAccent(this.accentSettings.getBackgroundColor());
        
        // Now set the title that will show up in the themeview.
        WPThemeView.setTitle(this.getString(R.string.accent));

        // The static title is set before setContentView inflates the WPThemeView.
        super.onCreate(icicle);
        
        this.setContentView(R.layout.theme);

        this.themeView = (WPThemeView) findViewById(R.id.themeview);
        
        this.themeView.setColorSelectionListener(this);
        
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        // StatusBarManager.PREF_KEY_CARRIER is passed as the session key.
        FlurryAgent.onStartSession(this, StatusBarManager.PREF_KEY_CARRIER);
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        FlurryAgent.onEndSession(this);
    }
    
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {

        // Before setContentView has run there is no view yet, so keys go to normal handling.
        if (this.themeView == null) {
            return super.dispatchKeyEvent(event);
        }

        // Determine which action wants to be executed.
        int action = 0;
        // Only the first ACTION_DOWN of BACK is selected. Repeats, key-up events and other keys
        // fall through to super.
        if (event.getRepeatCount() == 0 && event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    action = event.getKeyCode();
                    break;
            }
        }

        switch (action) {
            case KeyEvent.KEYCODE_BACK:
                if (this.themeView != null) {
                    this.themeView.animateSwatches();
                }
                // Returning true consumes the event, so the superclass never sees this back press.
                return true;
            default:
                break;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back presses that arrive through onBackPressed instead of dispatchKeyEvent get the same
        // swatch animation.
        if (this.themeView != null) {
            this.themeView.animateSwatches();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finishNow() {
        super.finishNow();
        // Zero for both animations turns off the window transition on close.
        this.overridePendingTransition(0, 0);
    }

    @Override
    public void onColorSelected(final int color) {

        // A TRANSPARENT selection saves nothing but still closes the screen.
        if (color != android.graphics.Color.TRANSPARENT) {
            this.accentSettings.setBackgroundColor(color);
            theme.Theme.setAccent(color);
        }
        this.finishNow();

    }

}
