/*
 * Binds the two advanced-feature items so that each one opens its own sub preference screen, named
 * by the second argument, through the shared launcher in the base class.
 */
package com.garvetec.beacon.settings.items;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;

public class AdvancedPreferences extends PreferenceHandler {

	public AdvancedPreferences(PreferenceFragmentCompat preferenceFragment) {
		super(preferenceFragment);
	}

	@Override
	public void init() {

		setupAdvancedFeatures();

	}

	private void setupAdvancedFeatures() {
		bindSubPreference("advanced_feature_auto_start", "auto_start_advanced_features");
		bindSubPreference("advanced_feature_messages_from_contacts", "messages_from_contacts_advanced_features");
	}
}
