/*
 * Binds the four emitter items to sub preference screens. Each key on the left opens the fragment
 * named on the right, and returning from any of them refreshes all handlers through request code
 * 8.
 */
package com.garvetec.beacon.settings.items;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

public class EmitterPreferences extends PreferenceHandler {

	public EmitterPreferences(PreferenceFragmentCompat preferenceFragment) {
		super(preferenceFragment);
	}

	@Override
	public void init() {
		setupEmitters();
	}

	private void setupEmitters() {
		bindSubPreference("emitter_advanced", "advanced_emitter");
		bindSubPreference("emitter_messages", "messages_emitter");
		bindSubPreference("emitter_battery", "battery_emitter");
		bindSubPreference("emitter_defaults", "defaults_emitter");
	}

}
