/*
 * Settings screen for emitter defaults, inflated from its XML resource in onCreate with no
 * listeners or custom logic.
 */
package com.garvetec.beacon.settings.emitter;

import android.os.Bundle;

import com.garvetec.beacon.R;

public class EmitterDefaultsPreferences extends com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_emitter_defaults);
    }

    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
    }
}
