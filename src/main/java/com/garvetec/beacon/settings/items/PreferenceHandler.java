/*
 * Serves as the base for each settings section. It holds the fragment, runs the subclass's init
 * during construction, and offers no-op hooks for results and preference changes.
 * bindSubPreference is the shared way to open a named fragment in the sub preference activity and
 * wait for its result.
 */
package com.garvetec.beacon.settings.items;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.preference.Preference;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;
import com.garvetec.beacon.activities.SubPreferenceActivity;

public abstract class PreferenceHandler {
	protected PreferenceFragmentCompat fragment;

	PreferenceHandler(PreferenceFragmentCompat preferenceFragment) {
		this.fragment = preferenceFragment;

		// Runs before the subclass constructor and its field initializers, so init may rely only
		// on the fragment. A subclass field given an initializer would overwrite whatever init
		// stored in it.
		init();
	}

	public abstract void init();

	public void onPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Refresh after returning from a sub preference screen
		if (requestCode == 8) {
			// Every handler receives every result, so each one refreshes on request code 8 no
			// matter which handler launched the screen. The empty key matches the refresh done on
			// resume.
			onSharedPreferencesChanged(PreferenceManager.getDefaultSharedPreferences(fragment.getContext()), "");
		}
	}

	public void onSharedPreferencesChanged(SharedPreferences sharedPreferences, String key) {

	}

	/**
	 * The parameter named fragment shadows the field, so the field is reached as this.fragment;
	 * the lambda captures the string name.
	 */
	protected void bindSubPreference(String keyRoot, String fragment) {
		this.fragment
				.findPreference(keyRoot)
				.setOnPreferenceClickListener((p) -> openSubPreference(fragment, p));
	}

	private boolean openSubPreference(String fragment, Preference preference) {
		Intent intent = new Intent(this.fragment.getContext(), SubPreferenceActivity.class);
		intent.putExtra("fragment", fragment);

		// The launch is posted 50 ms later on the current thread's looper, so the click listener
		// returns before the activity starts.
		new Handler().postDelayed(() -> launchForResult(intent), 50);

		return true;
	}

	private void launchForResult(Intent intent) {
		fragment.startActivityForResult(intent, 8);
	}

}
