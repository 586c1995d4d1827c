/*
 * Hosts the settings screen and passes its lifecycle callbacks to a fixed list of preference
 * handlers. onCreate inflates the preference XML first and then builds the handlers, and each
 * handler wires its own items while it is being constructed. Activity results, permission results
 * and shared-preference changes go to every handler in list order, so any handler can react to a
 * request that another handler started. While the fragment is resumed, one listener on the default
 * shared preferences drives this dispatch. Each resume also fires a refresh with an empty key.
 */
package com.garvetec.beacon.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;
import com.garvetec.beacon.R;
import com.garvetec.beacon.settings.items.AboutPreferences;
import com.garvetec.beacon.settings.items.AccountPreferences;
import com.garvetec.beacon.settings.items.AdvancedPreferences;
import com.garvetec.beacon.settings.items.EmitterPreferences;
import com.garvetec.beacon.settings.items.PreferenceHandler;
import com.garvetec.beacon.settings.items.SensorPreferences;

import java.util.ArrayList;

public class SettingsFragment extends PreferenceFragmentCompat {

	private static final String LOG_TAG = SettingsFragment.class.getName();

	private SharedPreferences preferences;

	private ArrayList<PreferenceHandler> handlers;

	/**
	 * Kept in a field so that one instance stays alive and is the same object passed to both
	 * register and unregister.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = this::dispatchPreferenceChanged;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Must run before the handlers are built, because each handler's constructor looks up
		// items on this screen.
		addPreferencesFromResource(R.xml.preference);

		handlers = new ArrayList<>();
		handlers.add(new SensorPreferences(this));
		handlers.add(new AccountPreferences(this));
		handlers.add(new EmitterPreferences(this));
		handlers.add(new AdvancedPreferences(this));
		handlers.add(new AboutPreferences(this));
	}

	/**
	 * Empty because the screen is inflated in onCreate instead.
	 */
	@Override
	public void onCreatePreferencesFix(Bundle bundle, String rootKey) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i(LOG_TAG, "onActivityResult -- requestCode: " + requestCode);

		for (PreferenceHandler handler : handlers) {
			handler.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		for (PreferenceHandler handler : handlers) {
			handler.onPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The null check keeps the listener registered only once; onPause clears the field so it is
		// registered again next time.
		if (preferences == null) {
			preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
			preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
		}

		// Called by hand with an empty key so the handlers refresh summaries that may have changed
		// while the fragment was paused, for example after returning from another activity.
		preferenceListener.onSharedPreferenceChanged(preferences, "");
	}

	@Override
	public void onPause() {
		// Unregisters before super.onPause so that no change reaches the handlers once the
		// fragment is no longer resumed.
		if (preferences != null) {
			preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
			preferences = null;
		}

		super.onPause();
	}

	/**
	 * Passes one change to each handler in creation order, with the key as given, including the
	 * empty key used for refreshes.
	 */
	private void dispatchPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		for (PreferenceHandler handler : handlers) {
			handler.onSharedPreferencesChanged(sharedPreferences, key);
		}
	}
}
