package com.garvetec.beacon.emitter.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garvetec.beacon.R;

/**
 * Reads the low and critical thresholds, as percentages, from the default preferences once at
 * construction, so later preference changes are not picked up. The listener is called on every
 * battery broadcast at or below a threshold, not only when a threshold is first crossed.
 */
public class BatteryMonitor {
    private static final String TAG = BatteryMonitor.class.getName();

    public interface BatteryListener {
        void onLowBattery(int level);
        void onCriticalBattery(int level, int criticalLevel);
    }

    private BatteryListener listener;
    private BroadcastReceiver receiver;
    private Context context;

    // low, critical battery levels
    private boolean lowBattery = false;
    private boolean criticalBattery = false;
    private int lowLevel;
    private int criticalLevel;

    public BatteryMonitor(Context context, BatteryListener listener) {
        this.context = context;
        this.listener = listener;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // levels are stored as strings in the preferences
        this.lowLevel = (int) Double.parseDouble(prefs.getString(
            context.getString(R.string.key_low_energy_battery_low_level),
            context.getString(R.string.preference_low_energy_battery_level_default)
        ));
        // Parsing as double and then truncating accepts "15.5" as 15. A non-numeric preference
        // throws NumberFormatException out of the constructor.
        this.criticalLevel = (int) Double.parseDouble(prefs.getString(
            context.getString(R.string.key_critical_battery_level),
            context.getString(R.string.preference_critical_battery_level_default)
        ));
    }

    /**
     * Starts monitoring changes to the state of battery level based on ACTION_BATTERY_CHANGED
     * broadcasts.
     */
    public void start() {
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int rawScale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Converts the raw level to a percentage and truncates it, so level 7 on scale 9
                // gives 77. If either extra is missing, 50 is used instead.
                int fixedLevel = (level != -1) && (rawScale != -1) ? (int) (((((float) level / (float) rawScale) / 1.0f) * 100.0f)) : 50;

                dispatchLevel(fixedLevel);
            }
        };

        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the current level is delivered right after
        // registering. Call start at most once before stop, since only the latest receiver is kept
        // for unregistering.
        this.context.registerReceiver(this.receiver, filter);
    }

    /**
     * Checks specified battery level against low and critical battery levels. You should not call
     * this function by yourself unless you want to force it.
     * @param level Battery level to compare with.
     */
    public void dispatchLevel(int level) {
        Log.i(TAG, String.format(
            "New battery level: %d, low battery level: %d, critical battery level: %d",
            level, this.lowLevel, this.criticalLevel
        ));

        // Critical is tested first, so a level at or below criticalLevel sets both flags and only
        // fires onCriticalBattery, even if criticalLevel is not below lowLevel.
        if (level <= this.criticalLevel) {
            // critical level reached
            this.lowBattery = true;
            this.criticalBattery = true;
            this.listener.onCriticalBattery(level, this.criticalLevel);
        } else if (level >= lowLevel) {
            // enough power to run based on configured low level
            this.lowBattery = false;
            this.criticalBattery = false;
        } else {
            // not enough power to run based on configured low level, but power is higher than
            // the critical level
            this.lowBattery = true;
            this.criticalBattery = false;
            this.listener.onLowBattery(level);
        }
    }

    /**
     * Stops listening for changes to battery level. Does nothing if not registered.
     */
    public void stop() {
        if (this.receiver == null) {
            return;
        }

        this.context.unregisterReceiver(this.receiver);
        // Clearing the field makes a repeated stop a no-op.
        this.receiver = null;
    }

    /**
     * Returns low power status.
     * @return True if below the selected low power level.
     */
    public boolean isLowBattery() {
        return this.lowBattery;
    }

    /**
     * Returns critical power status.
     * @return True if below or equal to selected critical power level.
     */
    public boolean isCriticalBattery() {
        return this.criticalBattery;
    }
}
