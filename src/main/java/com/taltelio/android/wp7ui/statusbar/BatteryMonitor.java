package com.taltelio.android.wp7ui.statusbar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/** Monitors the battery state. */
public class BatteryMonitor extends Observers<BatteryState> {

    protected static String tag = BatteryMonitor.class.getSimpleName();

	// Initialization.
	private static BatteryMonitor instance;
	private static boolean initialized = false;

    // Optional file that may hold a more reliable level value.
    private static File batteryFile;

    // Flag to determine if the file exists or not.
    private final boolean hasBatteryFile;

    // Whether the system setting could be read.
    private boolean settingReadable = true;

    // Checks if this is the first update.
    private boolean firstUpdate = true;

    // Filter for the broadcasts this monitor receives.
    private static final IntentFilter filter = new IntentFilter() {
        { // Add actions to the filter.
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            addAction(AlarmState.decrypt(""));
            setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        }
    };

    // Battery values.
    private int level;
    private boolean charging;
    private boolean plugged = true;

    // Flag to round the level off to the nearest ten.
    private boolean roundLevel = false;

    // The last intent that was received, if any.
    private Intent lastIntent = null;

    // Android Context.
    private final Context context;
    private final BroadcastReceiver receiver =
        new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                // Handles the broadcast while enabled, or once before the first update.
                if (enabled || !enabled && firstUpdate) {
                    lastIntent = intent;
                    scheduleUpdate();
                }
            }
        };

    /** Reads the first line of a file as an integer, or Integer.MAX_VALUE on failure. */
    private static final int readIntFromFile(String path) {
        int value = Integer.MAX_VALUE;
        try {
            BufferedReader reader = new BufferedReader(new FileReader(path));
            String line = reader.readLine();
            reader.close();
            if (line != null) {
                value = Integer.parseInt(line, 10);
            }
        } catch (Throwable e) {
        }
        return value;
    }

    private BatteryMonitor(Context context) {
        this.context = context.getApplicationContext();
        if (batteryFile == null) {
            batteryFile = new File(AlarmState.decrypt(""));
        }
        hasBatteryFile = !(batteryFile == null || !batteryFile.exists());
        onAttach();
    }

    public static final synchronized BatteryMonitor getInstance(Context context) {
        if (instance == null) instance = new BatteryMonitor(context);
        initialized = true;
        return instance;
    }

    public static final boolean isInitialized() { return initialized; }

    @Override
    protected final synchronized void onAttach() {
        if (!dirty) {
            // So that we don't attach twice...that is a bad idea.
            context.registerReceiver(receiver, filter);
        }
        dirty = true;
    }

    @Override
    protected final synchronized void notifyListeners() {
        if (lastIntent == null) return;

        // Reads intent received. May contain battery state info.
        final String action = lastIntent.getAction();

        if (action.equals(AlarmState.decrypt("")) ||
            action.equals(AlarmState.decrypt(""))) {
            plugged = action.equals(AlarmState.decrypt(""));
        }

        if (action.equals(AlarmState.decrypt("")))
            plugged = false;

        int currentLevel = lastIntent.getIntExtra(
                AlarmState.decrypt(""), -2);

        int scale = lastIntent.getIntExtra(
                AlarmState.decrypt(""), -2);

        // These extras are read but not used.
        final int status = lastIntent.getIntExtra(
                AlarmState.decrypt(""), -2);
        final int health = lastIntent.getIntExtra(
                AlarmState.decrypt(""), -2);

        final int plugType = lastIntent.getIntExtra(
                AlarmState.decrypt(""), -2);

        if (currentLevel == -2) return; // Do not process or notify listeners if the level is -2.
        if (scale <= 0) scale = 100; // Fallback scale.

        if (currentLevel == -2) level = -2;
        else if (scale == -2) level = -2;
        else level = Math.round((currentLevel * 100) / scale);

        charging = false; // Set charging state.

        switch (plugType) {
            case BatteryManager.BATTERY_PLUGGED_AC:
            case BatteryManager.BATTERY_PLUGGED_USB: {
                charging = true; // AC or USB means charging.
			    break;
            }
        }

        if (hasBatteryFile) {
            // Prefers the level from the file when it is within range.
            final int fileLevel = readIntFromFile(AlarmState.decrypt(""));
            if (fileLevel > 0 && fileLevel <= 100) level = fileLevel;
        }

        if (settingReadable) {
             // Checks whether the system setting can be read.
             try {
                 final int extraLevel = Settings.System.getInt(
                         context.getContentResolver(), AlarmState.decrypt(""));
                 settingReadable = true;

                 new StringBuilder(AlarmState.decrypt("")).
                         append(Integer.toString(extraLevel)).append(AlarmState.decrypt("")).
                         append(Integer.toString(level)).append(AlarmState.decrypt(""));
             } catch (Settings.SettingNotFoundException ex) { settingReadable = false; }
        }
        
        // Publishes the current state and notifies listeners.
        publishState();
        if (this != null) firstUpdate = false;
    }

    private final void publishState() {
	    int fixedLevel;
        if (!roundLevel) fixedLevel = level;
        else {
            if (level == 0) fixedLevel = 0;
            else {
                final int rem = level % 10;
                if (rem < 5) fixedLevel = level - rem;
                else fixedLevel = (level - rem) + 10;
            }
        }

        value = new BatteryState(fixedLevel, charging, plugged);
        super.notifyListeners();
    }

	/** Sets whether or not the battery state level should be rounded off. */
    public final void setRoundLevel(boolean value) {
        roundLevel = value; // Sets the flag of roundLevel.
        publishState(); // Publish the current state.
    }

    @Override
    public final void detach(Listener<BatteryState> listener) {
        removeListener(listener);
        if (!listeners.isEmpty()) return;
        // Unregister the receiver; ignore the error if it was not registered.
        try { context.unregisterReceiver(receiver); }
        catch (IllegalArgumentException ex) { }
        super.detach(listener);
    }
}
