package com.garvetec.beacon.settings.emitter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;

import com.garvetec.beacon.R;

public class BatteryPreferences extends com.takisoft.fix.support.v7.preference.c {

    /**
     * Static and stateless, so one instance validates both level preferences.
     */
    private static Preference.c batteryValidator = (preference, newValue) -> isValidBatteryLevel(preference, newValue);

    private Preference lowBatteryPref;
    private Preference criticalBatteryPref;

    private SharedPreferences prefs;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        e(R.xml.preference_emitter_battery);

        lowBatteryPref = a(a(R.string.key_low_energy_battery_low_level));
        criticalBatteryPref = a(a(R.string.key_critical_battery_level));

        bindValidators();

        updateSummaries(PreferenceManager.getDefaultSharedPreferences(n()));
    }

    @Override
    public void b(Bundle savedInstanceState, String s) {
    }

    private void bindValidators() {
        lowBatteryPref.a(batteryValidator);
        criticalBatteryPref.a(batteryValidator);
    }

    /**
     * Accepts any float from 0 to 100 inclusive, fractions included: "50.5" → true, "-1" → false,
     * "101" → false, "abc" → false.
     */
    private static boolean isValidBatteryLevel(Preference preference, Object newValue) {
        try {
            final int MINIMUM_BATTERY_LEVEL = 0;
            final int MAXIMUM_BATTERY_LEVEL = 100;

            float batteryLevel = Float.valueOf(newValue.toString());

            return MINIMUM_BATTERY_LEVEL <= batteryLevel && batteryLevel <= MAXIMUM_BATTERY_LEVEL;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Both summaries are rebuilt whatever key changed.
     */
    private void onSettingChanged(SharedPreferences sharedPreferences, String key) {
        updateSummaries(sharedPreferences);
    }

    private void updateSummaries(SharedPreferences sharedPreferences) {
        // Low battery level
        float value = readFloatPref(sharedPreferences, R.string.key_low_energy_battery_low_level, R.string.preference_low_energy_battery_level_default);
        a(a(R.string.key_low_energy_battery_low_level))
                .a(a(R.string.preference_low_energy_battery_level_summary, new Object[] {value}));

        // Critical battery level
        value = readFloatPref(sharedPreferences, R.string.key_critical_battery_level, R.string.preference_critical_battery_level_default);
        a(a(R.string.key_critical_battery_level))
                .a(a(R.string.preference_critical_energy_battery_level_summary, new Object[] {value}));
    }

    /**
     * Held in a field because SharedPreferences keeps listeners only weakly, and unregistering
     * needs the same instance.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> onSettingChanged(sharedPreferences, key);

    @Override
    public void y() {
        super.y();

        // Guarded so repeated y calls register only once. z unregisters and resets prefs so the
        // next y registers again.
        if (prefs == null) {
            // Start listening for preference changes
            prefs = PreferenceManager.getDefaultSharedPreferences(o());
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    @Override
    public void z() {
        super.z();

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefs = null;
        }
    }

    /**
     * Levels are stored as strings. The default comes from a string resource when the key is
     * unset.
     */
    private Float readFloatPref(SharedPreferences prefs, int key, int defaultValue) {
        return Float.valueOf(prefs.getString(a(key), a(defaultValue)));
    }
}
