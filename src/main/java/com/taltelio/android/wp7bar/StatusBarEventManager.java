/*
 * Routes status-bar broadcasts to a single StatusListener and keeps an enabled flag that those
 * broadcasts can switch. The constructor registers the shared OmniReceiver for the refresh filter
 * through BroadcastRegistry, and registerFilter adds the status or secondary filter directly on
 * the Context. Each broadcast is matched by its action, and the matching listener callbacks are
 * invoked. The static helpers refreshView and tintView pair a preference key with a view type,
 * then hide that view or apply a stored color to it.
 */
package com.taltelio.android.wp7bar;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.TextView;

import broadcast.BroadcastRegistry;
import codec.PreferenceKeys;
import com.taltelio.android.wp7ui.statusbar.AlarmView;
import com.taltelio.android.wp7ui.statusbar.BatteryPercent;
import com.taltelio.android.wp7ui.statusbar.BatteryView;
import com.taltelio.android.wp7ui.statusbar.BluetoothView;
import com.taltelio.android.wp7ui.statusbar.CarrierView;
import com.taltelio.android.wp7ui.statusbar.DataView;
import com.taltelio.android.wp7ui.statusbar.LanguageView;
import com.taltelio.android.wp7ui.statusbar.RingerView;
import com.taltelio.android.wp7ui.statusbar.RoamingView;
import com.taltelio.android.wp7ui.statusbar.SignalView;
import com.taltelio.android.wp7ui.statusbar.WifiView;
import com.taltelio.android.wp7ui.widget.WPDigitalClock;

/**
 * Defines action strings for particular broadcasts and forwards the received
 * broadcasts to a {@link StatusListener} through an {@link OmniReceiver}.
 * @see AppSettings
 * @see {@link BroadcastRegistry}
 */
public class StatusBarEventManager {
    public static final String tag = StatusBarEventManager.class.getSimpleName();
    /**
     * Prefix for this class's own actions, so refreshAction and the other package actions carry
     * this package's name.
     */
    public static final String packageName = StatusBarEventManager.class.getPackage().getName();

    /**
     * Inner rather than static, so it reads the enclosing instance's listener and writes its
     * enabled field; one instance serves every registration made by this manager.
     */
    public final class OmniReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Get the action.
            if (intent == null)
                return;
            // A null action returns here, before any of the equals calls below could throw.
            String action = intent.getAction();
            // Sanity checks.
            if (action == null)
                return;

            // The flagged action counts only when flagExtra is present and true, because
            // getBooleanExtra falls back to false. Every other listed action counts on its own.
            if ((action.equals(StringDecoder.decode(""))
                    || action.equals(firstStatusAction) || action.equals(secondStatusAction)
                    || action.equals(fourthStatusAction) || action.equals(secondUnfilteredAction)
                    || action.equals(firstUnfilteredAction) || action.equals(thirdStatusAction)
                    || (action.equals(flaggedStatusAction) && intent.getBooleanExtra(flagExtra,false)))
                                && (listener != null)) {
                // Runs before the branches below, so an action that passes both this test and a
                // later branch calls onChange first.
                listener.onChange();
            }
            // Process our custom action.
            if (action.equals(StringDecoder.decode(""))) {
                // The listener is told before the field changes, so code inside the callback still
                // sees the old enabled value.
                if(listener != null) listener.onEnabledChanged(false);
                // The field is updated even when no listener is set, so the state is not lost
                // before a listener is attached.
                enabled = false;
            } else if (action.equals(StringDecoder.decode(""))) {
                if(listener != null) listener.onEnabledChanged(true);
                enabled = true;
            }
            else if (action.equals(StringDecoder.decode(""))) {
                // A missing extra returns from onReceive, which also skips the refresh check
                // further down.
                String status = intent.getStringExtra(valueExtra);
                if(status == null)
                    return;
                if(listener != null) listener.onValueChanged(status);
            }
            /* Process our refresh action. */
            if(action.equals(refreshAction) && listener != null)
                listener.onRefresh();
        }
    }

    /**
     * Interface for listening to broadcasts forwarded by an {@link OmniReceiver}.
     * @see {@link BroadcastRegistry}
     */
    public interface StatusListener {
        /**
         * Receives false or true from the two enable branches of OmniReceiver, always before the
         * enabled field is updated.
         */
        void onEnabledChanged(boolean isEnabled);
        /**
         * Called only when the action equals refreshAction.
         */
        void onRefresh();
        void onChange();
        /**
         * The value is never null, because OmniReceiver returns early when the extra is missing.
         */
        void onValueChanged(String value);
    }

    /**
     * Of the package-prefixed actions, this is the only one matched in onReceive and the only one
     * placed in a filter (refreshFilter).
     */
    public static final String refreshAction = packageName
            +StringDecoder.decode("");
    public static final String secondPackageAction = packageName
            +StringDecoder.decode("");
    public static final String thirdPackageAction = packageName
            +StringDecoder.decode("");
    public static final String languageAction = packageName
            +StringDecoder.decode("");
    public static final String resetAction = packageName
            +StringDecoder.decode("");

    /* Broadcast actions. */

    private static final String firstStatusAction = PreferenceKeys.resolve(StringDecoder.decode(""));
    private static final String firstSpareAction = PreferenceKeys.resolve(StringDecoder.decode(""));
    private static final String secondStatusAction = PreferenceKeys.resolve(StringDecoder.decode(""));
    private static final String secondSpareAction = PreferenceKeys.resolve(StringDecoder.decode(""));
    /** Only handled when {@link #flagExtra} is set. */
    private static final String flaggedStatusAction = PreferenceKeys.resolve(StringDecoder.decode(""));
    private static final String thirdStatusAction = PreferenceKeys.resolve(StringDecoder.decode(""));
    private static final String fourthStatusAction = PreferenceKeys.resolve(StringDecoder.decode(""));
    /**
     * The two unfiltered actions are tested in onReceive but are not added to statusFilter or
     * secondaryFilter.
     */
    private static final String firstUnfilteredAction = PreferenceKeys.resolve(StringDecoder.decode(""));
    private static final String secondUnfilteredAction = PreferenceKeys.resolve(StringDecoder.decode(""));

    /** The extra holding the string passed to {@link StatusListener#onValueChanged(String)}. */
    public static final String valueExtra = PreferenceKeys.resolve(StringDecoder.decode(""));
    public static final String firstKey = PreferenceKeys.resolve(StringDecoder.decode(""));

    public static final String secondKey = PreferenceKeys.resolve(StringDecoder.decode(""));
    public static final String thirdKey = PreferenceKeys.resolve(StringDecoder.decode(""));
    public static final String fourthKey = PreferenceKeys.resolve(StringDecoder.decode(""));

    /** The boolean extra checked for {@link #flaggedStatusAction}. */
    public static final String flagExtra = PreferenceKeys.resolve(StringDecoder.decode(""));

    /**
     * Each filter starts with one action in its constructor. The static block below adds the rest
     * and sets the priority.
     */
    private static final IntentFilter secondaryFilter = new IntentFilter(StringDecoder.decode(""));
    private static final IntentFilter statusFilter = new IntentFilter(StringDecoder.decode(""));
    /**
     * Registered in the constructor through the registry, not through the Context.
     */
    private static final IntentFilter refreshFilter = new IntentFilter(refreshAction);

    final Context context;
    final BroadcastRegistry broadcaster;
    /**
     * Stays null until a caller assigns it. Every callback site in OmniReceiver checks it first.
     */
    protected StatusListener listener;

    static {
        // The static block runs after the static field initializers above it, so the action
        // strings it adds are already set.
        secondaryFilter.addAction(StringDecoder.decode(""));
        secondaryFilter.addAction(StringDecoder.decode(""));

        /* Statusbar actions. */
        statusFilter.addAction(firstStatusAction);
        statusFilter.addAction(secondStatusAction);
        statusFilter.addAction(flaggedStatusAction);
        statusFilter.addAction(thirdStatusAction);
        statusFilter.addAction(fourthStatusAction);
        // The priority only affects delivery order for ordered broadcasts; normal broadcasts reach
        // receivers regardless of it.
        secondaryFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        statusFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
    }

    /**
     * Takes the first branch whose key and view type both match, so at most one view method runs.
     * A null argument or no matching pair does nothing. AlarmView is the one type that gets
     * hidePermanently instead of hide.
     */
    public static final void refreshView(String key, final View v) {
        if(key == null || v == null)
            return;
        if (StringDecoder.decode("").equals(key) && (v instanceof SignalView)) {
            ((SignalView) v).hide();
        }
        else if (StringDecoder.decode("").equals(key) && (v instanceof DataView))
            ((DataView)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof CarrierView))
            ((CarrierView)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof RoamingView))
            ((RoamingView)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof WifiView))
            ((WifiView)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof BluetoothView))
            ((BluetoothView)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof RingerView))
            ((RingerView)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof LanguageView))
            ((LanguageView)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof BatteryPercent))
            ((BatteryPercent)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof BatteryView))
            ((BatteryView)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof WPDigitalClock))
            ((WPDigitalClock)v).hide();
        else if (StringDecoder.decode("").equals(key) && (v instanceof AlarmView))
            ((AlarmView)v).hidePermanently();
    }

    /**
     * Uses the same key and view pairs as refreshView, but any match leads to the same tinting
     * step.
     */
    public static final void tintView(String key, View v, final AppSettings s) {
        if(key == null || v == null)
            return;
        else if ((StringDecoder.decode("").equals(key) && (v instanceof SignalView))
                || (StringDecoder.decode("").equals(key) && (v instanceof DataView))
                || (StringDecoder.decode("").equals(key) && (v instanceof CarrierView))
                || (StringDecoder.decode("").equals(key) && (v instanceof RoamingView))
                || (StringDecoder.decode("").equals(key) && (v instanceof WifiView))
                || (StringDecoder.decode("").equals(key) && (v instanceof BluetoothView))
                || (StringDecoder.decode("").equals(key) && (v instanceof RingerView))
                || (StringDecoder.decode("").equals(key) && (v instanceof LanguageView))
                || (StringDecoder.decode("").equals(key) && (v instanceof BatteryPercent))
                || (StringDecoder.decode("").equals(key) && (v instanceof BatteryView))
                || (StringDecoder.decode("").equals(key) && (v instanceof WPDigitalClock))
                || (StringDecoder.decode("").equals(key) && (v instanceof AlarmView))) {
            // The accent color is the default for getInt and is also the value compared against
            // below.
            final int accentColor = s.getAccentColor();
            final int color = s.getInt(key, accentColor);
            // Applies only a color that differs from the accent. For example, accent 0xFF1BA1E2
            // with a stored 0xFFFFFFFF applies white. A stored value equal to the accent leaves
            // the view unchanged.
            if(color != accentColor) {
                // IntCallback is tested first, so a view that is both an IntCallback and a
                // TextView receives only onIntValue. A view that is neither is left alone.
                if (v instanceof com.taltelio.android.wp7ui.statusbar.IntCallback)
                    ((com.taltelio.android.wp7ui.statusbar.IntCallback)v).onIntValue(color);
                else if (v instanceof TextView)
                    ((TextView)v).setTextColor(color);
            }
        }
    }

    /**
     * One receiver handles the refresh registration and both Context registrations.
     */
    final OmniReceiver receiver = new OmniReceiver();
    /**
     * Starts true and is changed only by the two enable branches of OmniReceiver.
     */
    public boolean enabled = true;

    public StatusBarEventManager(Context c) {
        context = c;
        // The registry comes from getInstance for this context. The refresh filter is then
        // registered on it right away, so refreshes arrive before registerFilter is called.
        broadcaster = BroadcastRegistry.getInstance(c);
        // Register the refresh filter through the registry.
        broadcaster.registerReceiver(receiver, refreshFilter);
    }

    /**
     * Registers a broadcast filter with the context for the receiver.
     * @param key -- 0 for the status filter, 1 for the secondary filter; other values are ignored.
     * @see {@link BroadcastRegistry}
     */
    public final void registerFilter(int key) {
        // Key 0 registers statusFilter and key 1 registers secondaryFilter, both directly on the
        // Context with the shared receiver. Any other key registers nothing.
        switch(key) {
            case 0:context.registerReceiver(receiver, statusFilter); break;
            case 1:context.registerReceiver(receiver, secondaryFilter); break;
            default: break;
        }
    }
}
