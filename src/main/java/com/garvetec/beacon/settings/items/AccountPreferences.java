/*
 * Wires the account section. One item starts the shared-accounts selector activity, and two others
 * open sub preference screens through the base class, whose result code refreshes the handlers on
 * return.
 */
package com.garvetec.beacon.settings.items;

import android.content.Intent;
import android.support.v7.preference.Preference;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;
import com.garvetec.beacon.R;
import com.garvetec.beacon.activities.sharedaccounts.SharedAccountsSelectorActivity;

public class AccountPreferences extends PreferenceHandler {

	public AccountPreferences(PreferenceFragmentCompat preferenceFragment) {
		super(preferenceFragment);
	}

	@Override
	public void init() {
		setupSharedAccounts();
		setupAccountLinks();
	}

	private void setupSharedAccounts() {
		fragment.findPreference(fragment.getString(R.string.key_shared_accounts)).setOnPreferenceClickListener(this::openAccountSelector);
	}

	/**
	 * Uses startActivity rather than a request for a result, so returning from the selector
	 * triggers only the refresh that the fragment performs in onResume.
	 */
	private boolean openAccountSelector(Preference preference) {
		Intent myIntent = new Intent(fragment.getActivity(), SharedAccountsSelectorActivity.class);
		fragment.startActivity(myIntent);

		return true;
	}

	/**
	 * Each pair maps a preference key to the fragment name passed to the sub preference activity,
	 * and both keys must exist on the screen.
	 */
	private void setupAccountLinks() {
		bindSubPreference("account_third_party_services", "third_party_account");
		bindSubPreference("account_my_account", "account_my_account");
	}
}
