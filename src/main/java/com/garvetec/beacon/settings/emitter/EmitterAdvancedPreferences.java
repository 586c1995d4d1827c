package com.garvetec.beacon.settings.emitter;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;

import com.garvetec.beacon.R;

import java.io.IOException;

public class EmitterAdvancedPreferences extends com.takisoft.fix.support.v7.preference.c {

    private SharedPreferences prefs;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
        e(R.xml.preference_emitter_advanced);

        bindFrequencyPrefs();
        bindSwitches();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(n());
        updateFrequencySummaries(prefs);
    }

    @Override
    public void b(Bundle savedInstanceState, String rootKey) {
    }

    /**
     * Both summaries are rebuilt on any change; the changed key is not consulted.
     */
    private void onSettingChanged(SharedPreferences sharedPreferences, String key) {
        updateFrequencySummaries(sharedPreferences);
    }

    /**
     * Kept in a field because SharedPreferences holds change listeners only weakly, and
     * unregistering needs the same instance.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (sharedPreferences, key) -> onSettingChanged(sharedPreferences, key);

    @Override
    public void y() {
        super.y();

        // The null check stops a second y from registering twice. z clears prefs so the next y
        // registers again.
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

    private void bindSwitches() {
        SwitchPreferenceCompat preference = (SwitchPreferenceCompat)a("turn_on_data");
        preference.a((p, newValue) -> requestRootAccess(p, newValue));
    }

    private static boolean requestRootAccess(Preference preference, Object newValue) {
        if ((Boolean) newValue) {
            try { Runtime.getRuntime().exec("su"); } catch (IOException e) { e.printStackTrace(); }
        }
        return true;
    }

    private void bindFrequencyPrefs() {
        Preference freqPreference;

        // Setup update frequency - normal
        freqPreference = a(a(R.string.key_update_frequency));
        freqPreference.a((preference, newValue) -> isFrequencyAtLeastOne(preference, newValue));

        // Setup update frequency - low energy
        freqPreference = a(a(R.string.key_update_frequency_low_energy)); {
            freqPreference.a((preference, newValue) -> isLowEnergyFrequencyAtLeastMinute(preference, newValue));
        }
    }

    /**
     * Rejects text that doesn't parse as a float and anything under 1: "0.5" → false, "1" → true,
     * "abc" → false.
     */
    private static boolean isFrequencyAtLeastOne(Preference preference, Object newValue) {
        try {
            final float MINIMUM_FREQUENCY = 1;

            return Float.valueOf(newValue.toString()) >= MINIMUM_FREQUENCY;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Same rule with a floor of 60: "59.9" → false, "60" → true.
     */
    private static boolean isLowEnergyFrequencyAtLeastMinute(Preference preference, Object newValue) {
        try {
            final float MINIMUM_FREQUENCY = 60;

            return Float.valueOf(newValue.toString()) >= MINIMUM_FREQUENCY;
        }
        catch (NumberFormatException e) {
            return false;
        }
    }

    private void updateFrequencySummaries(SharedPreferences prefs) {
        int approximateMessageSize = p().getInteger(R.integer.approximate_message_size);

        // Update normal preference
        Preference freqPreference = a(a(R.string.key_update_frequency));

        float value = readFloatPref(prefs, R.string.key_update_frequency, R.string.preference_update_frequency_default);
        // Worked example: message size 500 and value 5 give 500 × 12 × 60 × 2 / 1000 = 720. A
        // value of 0 or below shows 0 instead of dividing by zero.
        int bandwidth = value > 0 ? (int)(approximateMessageSize * (60f / value) * 60 * 2 / 1000) : 0;

        freqPreference.a(a(R.string.update_frequency_summary, new Object[] {value, bandwidth}));

        // Update low-energy preference
        freqPreference = a(a(R.string.key_update_frequency_low_energy));

        value = readFloatPref(prefs, R.string.key_update_frequency_low_energy, R.string.preference_update_frequency_low_energy_default);
        bandwidth = value > 0 ? (int)(approximateMessageSize * (60f / value) * 60 * 2 / 1000) : 0;

        freqPreference.a(a(R.string.update_frequency_low_energy_summary, new Object[] {value, bandwidth}));
    }

    private Float readFloatPref(SharedPreferences prefs, int key, int defaultValue) {
        return Float.valueOf(prefs.getString(a(key), a(defaultValue)));
    }
}
