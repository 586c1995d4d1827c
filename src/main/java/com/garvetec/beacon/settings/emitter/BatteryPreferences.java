/*
 * Settings screen for the low and critical battery levels. Both entries share one static validator
 * that accepts only numbers from 0 to 100. Each entry's summary shows its stored level: it is set
 * once in onCreate and refreshed by a SharedPreferences listener that is registered in onResume
 * and removed in onPause. Values are stored as strings and parsed as floats when summaries are
 * built.
 */
package com.garvetec.beacon.settings.emitter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;

import com.garvetec.beacon.R;

public class BatteryPreferences extends com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat {

    /**
     * Static and stateless, so one instance serves both preferences.
     */
    private static Preference.OnPreferenceChangeListener batteryValidator = (preference, newValue) -> isValidBatteryLevel(preference, newValue);

    private Preference lowBatteryPref;
    private Preference criticalBatteryPref;

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_emitter_battery);

        lowBatteryPref = findPreference(getString(R.string.key_low_energy_battery_low_level));
        criticalBatteryPref = findPreference(getString(R.string.key_critical_battery_level));

        bindValidators();

        // Summaries are filled here because the change listener is only registered in onResume.
        updateSummaries(PreferenceManager.getDefaultSharedPreferences(getContext()));
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
    }

    private void bindValidators() {
        lowBatteryPref.setOnPreferenceChangeListener(batteryValidator);
        criticalBatteryPref.setOnPreferenceChangeListener(batteryValidator);
    }

    private static boolean isValidBatteryLevel(Preference preference, Object newValue) {
        try {
            final int MINIMUM_BATTERY_LEVEL = 0;
            final int MAXIMUM_BATTERY_LEVEL = 100;

            // Parsing goes through toString, so both String and numeric values work. For example,
            // "50.5" and "100" pass, "101" and "-1" fail, and "abc" throws NumberFormatException
            // and is rejected. A false return keeps the old value.
            float batteryLevel = Float.valueOf(newValue.toString());

            return MINIMUM_BATTERY_LEVEL <= batteryLevel && batteryLevel <= MAXIMUM_BATTERY_LEVEL;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Any key change rebuilds both summaries; the key itself is ignored.
     */
    private void onSettingChanged(SharedPreferences sharedPreferences, String key) {
        updateSummaries(sharedPreferences);
    }

    private void updateSummaries(SharedPreferences sharedPreferences) {
        // Low battery level
        float value = readFloatPref(sharedPreferences, R.string.key_low_energy_battery_low_level, R.string.preference_low_energy_battery_level_default);
        // The float fills the summary resource's format argument, so the summary follows the
        // stored value after each accepted edit.
        findPreference(getString(R.string.key_low_energy_battery_low_level))
                .setSummary(getString(R.string.preference_low_energy_battery_level_summary, value));

        // Critical battery level
        value = readFloatPref(sharedPreferences, R.string.key_critical_battery_level, R.string.preference_critical_battery_level_default);
        findPreference(getString(R.string.key_critical_battery_level))
                .setSummary(getString(R.string.preference_critical_energy_battery_level_summary, value));
    }

    /**
     * Held in a field because SharedPreferences keeps only a weak reference to registered
     * listeners, and onPause must pass the same instance to unregister.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> onSettingChanged(sharedPreferences, key);

    @Override
    public void onResume() {
        super.onResume();

        // Guarded so repeated onResume calls register only once. onPause unregisters and resets
        // prefs so the next onResume registers again.
        if (prefs == null) {
            // Start listening for preference changes
            prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            prefs.registerOnSharedPreferenceChangeListener(prefsListener);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(prefsListener);
            prefs = null;
        }
    }

    private Float readFloatPref(SharedPreferences prefs, int key, int defaultValue) {
        // The stored string falls back to the default resource when the key is absent. A stored
        // value that is not a number would throw NumberFormatException, which the validators keep
        // from being saved through this screen.
        return Float.valueOf(prefs.getString(getString(key), getString(defaultValue)));
    }
}
