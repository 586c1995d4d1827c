/*
 * Settings screen for the emitter's two update frequencies and a "turn_on_data" switch. Each
 * frequency entry has a validator with its own minimum. Its summary shows the value together with
 * an estimated bandwidth derived from a message-size resource. Summaries are set in onCreate and
 * refreshed by a SharedPreferences listener that lives between onResume and onPause. Switching the
 * switch on starts an su process before the change is stored.
 */
package com.garvetec.beacon.settings.emitter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.garvetec.beacon.R;

import java.io.IOException;

public class EmitterAdvancedPreferences extends com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat {

    private SharedPreferences prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_emitter_advanced);

        bindFrequencyPrefs();
        bindSwitches();

        // Read directly here because the prefs field is only filled in onResume; this local
        // shadows that field.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        updateFrequencySummaries(prefs);
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
    }

    private void onSettingChanged(SharedPreferences sharedPreferences, String key) {
        updateFrequencySummaries(sharedPreferences);
    }

    /**
     * Kept in a field so the registration holds a strong reference and onPause can unregister the
     * same instance.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> onSettingChanged(sharedPreferences, key);

    @Override
    public void onResume() {
        super.onResume();

        // The null check stops a second onResume from registering twice. onPause clears prefs so
        // the next onResume registers again.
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

    private void bindSwitches() {
        SwitchPreferenceCompat preference = (SwitchPreferenceCompat)findPreference("turn_on_data");
        preference.setOnPreferenceChangeListener((p, newValue) -> requestRootAccess(p, newValue));
    }

    private static boolean requestRootAccess(Preference preference, Object newValue) {
        // Only switching on starts the process; switching off just stores the value.
        if ((Boolean) newValue) {
            try { Runtime.getRuntime().exec("su"); } catch (IOException e) { e.printStackTrace(); }
        }
        // Always true, so the switch keeps its new state even when exec fails; the IOException is
        // only printed.
        return true;
    }

    private void bindFrequencyPrefs() {
        Preference freqPreference;

        // Setup update frequency - normal
        freqPreference = findPreference(getString(R.string.key_update_frequency));
        // A rejected edit leaves the stored value unchanged.
        freqPreference.setOnPreferenceChangeListener((preference, newValue) -> isFrequencyAtLeastOne(preference, newValue));

        // Setup update frequency - low energy
        freqPreference = findPreference(getString(R.string.key_update_frequency_low_energy)); {
            freqPreference.setOnPreferenceChangeListener((preference, newValue) -> isLowEnergyFrequencyAtLeastMinute(preference, newValue));
        }
    }

    private static boolean isFrequencyAtLeastOne(Preference preference, Object newValue) {
        try {
            final float MINIMUM_FREQUENCY = 1;

            // For example, "1" and "2.5" pass, "0.5" fails, and text that is not a number is
            // rejected through the NumberFormatException branch.
            return Float.valueOf(newValue.toString()) >= MINIMUM_FREQUENCY;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    private static boolean isLowEnergyFrequencyAtLeastMinute(Preference preference, Object newValue) {
        try {
            final float MINIMUM_FREQUENCY = 60;

            // Same check with a floor of 60: "60" passes and "59.9" fails.
            return Float.valueOf(newValue.toString()) >= MINIMUM_FREQUENCY;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    private void updateFrequencySummaries(SharedPreferences prefs) {
        int approximateMessageSize = getResources().getInteger(R.integer.approximate_message_size);

        // Update normal preference
        Preference freqPreference = findPreference(getString(R.string.key_update_frequency));

        float value = readFloatPref(prefs, R.string.key_update_frequency, R.string.preference_update_frequency_default);
        // The estimate is size * (60 / value) * 60 * 2 / 1000, truncated to int. With value 30 and
        // a size of 500: 500 * 2 = 1000, * 60 = 60000, * 2 = 120000, / 1000 = 120. A value of 0 or
        // less gives 0 instead of dividing by zero.
        int bandwidth = value > 0 ? (int)(approximateMessageSize * (60f / value) * 60 * 2 / 1000) : 0;

        freqPreference.setSummary(getString(R.string.update_frequency_summary, value, bandwidth));

        // Update low-energy preference
        freqPreference = findPreference(getString(R.string.key_update_frequency_low_energy));

        value = readFloatPref(prefs, R.string.key_update_frequency_low_energy, R.string.preference_update_frequency_low_energy_default);
        // Same formula; at the low-energy floor of 60 with a size of 500, the result is 500 * 1 *
        // 60 * 2 / 1000 = 60.
        bandwidth = value > 0 ? (int)(approximateMessageSize * (60f / value) * 60 * 2 / 1000) : 0;

        freqPreference.setSummary(getString(R.string.update_frequency_low_energy_summary, value, bandwidth));
    }

    private Float readFloatPref(SharedPreferences prefs, int key, int defaultValue) {
        // Stored as a string; a missing key falls back to the default resource string.
        return Float.valueOf(prefs.getString(getString(key), getString(defaultValue)));
    }
}
