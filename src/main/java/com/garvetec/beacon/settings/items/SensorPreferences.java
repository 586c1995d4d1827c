/*
 * Manages the sensor, tutorial and theme items and keeps the sensor item's summary in step with
 * the stored sensor list. Clicks start either the sensor selector or the intro activity. A theme
 * change schedules the host activity to be recreated after the short animation time. The summary
 * refresh runs on every preference change the fragment dispatches, whatever the key.
 */
package com.garvetec.beacon.settings.items;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.text.TextUtils;

import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.activities.IntroActivity;
import com.garvetec.beacon.activities.MainActivity;
import com.garvetec.beacon.activities.SensorSelectorActivity;
import com.garvetec.beacon.device.BeaconDevice;

import java.util.ArrayList;
import java.util.List;

public class SensorPreferences extends PreferenceHandler {

	/**
	 * Read once in init and compared against each new theme value. It is declared without an
	 * initializer because init runs from the base constructor before field initializers, and an
	 * initializer would reset it.
	 */
	private String currentTheme;

	public SensorPreferences(PreferenceFragmentCompat preferenceFragment) {
		super(preferenceFragment);
	}

	@Override
	public void init() {
		setupSensors();
		setupTutorial();

		setupTheme();
	}

	private void setupSensors() {
		fragment.findPreference(fragment.getString(R.string.key_sensors)).setOnPreferenceClickListener(this::openSensorSelector);
	}

	private boolean openSensorSelector(Preference preference) {
		Intent myIntent = new Intent(fragment.getActivity(), SensorSelectorActivity.class);
		fragment.startActivity(myIntent);

		return true;
	}

	private void setupTutorial() {
		fragment.findPreference(fragment.getString(R.string.key_tutorial)).setOnPreferenceClickListener(this::openIntro);
	}

	/**
	 * Clears intro_later before launching the intro, and passes EXTRA_MOVE_BACK as false.
	 */
	private boolean openIntro(Preference preference) {
		PreferenceManager
				.getDefaultSharedPreferences(fragment.getContext())
				.edit()
				.putBoolean("intro_later", false)
				.apply();

		Intent myIntent = new Intent(fragment.getContext(), IntroActivity.class);
		myIntent.putExtra(IntroActivity.EXTRA_MOVE_BACK, false);
		fragment.startActivity(myIntent);

		return true;
	}

	private void setupTheme() {
		currentTheme = ThemeHelper.getThemeName(fragment.getContext());

		// The system's short animation duration in milliseconds, used as the delay before
		// recreating the activity.
		int delay = fragment.getResources().getInteger(android.R.integer.config_shortAnimTime);

		fragment.findPreference("app_theme").setOnPreferenceChangeListener((p, v) -> onThemeChanged(delay, p, v));
	}

	/**
	 * Returns true in both branches, so the new value is saved. Recreation is scheduled only when
	 * the value differs from the theme read at setup; choosing the same theme again schedules
	 * nothing.
	 */
	private boolean onThemeChanged(int delay, Preference preference, Object v) {
		if (currentTheme.equals(v)) {
			return true;
		}

		new Handler().postDelayed(this::refreshMain, delay);

		return true;
	}

	/**
	 * Runs after the delay, when the fragment may already be detached, hence the null check. The
	 * cast requires the host activity to be MainActivity.
	 */
	private void refreshMain() {
		if (fragment.getActivity() == null) {
			return;
		}

		((MainActivity) fragment.getActivity()).recreateWithState();
	}

	@Override
	public void onSharedPreferencesChanged(SharedPreferences sharedPreferences, String key) {
		List<BeaconDevice> sensors = DeviceHelper.getSensors(fragment.getActivity());

		Preference preference = fragment.findPreference(fragment.getString(R.string.key_sensors));

		if (sensors == null) {
			preference.setSummary(fragment.getString(R.string.preference_no_sensors));
			return;
		}

		List<String> sensorsName = new ArrayList<>();
		for (BeaconDevice device : sensors) {
			sensorsName.add(device.getName());
		}

		if (sensorsName.size() > 0) {
			preference.setSummary(TextUtils.join(", ", sensorsName));
		} else {
			preference.setSummary(fragment.getString(R.string.preference_no_sensors));
		}
	}
}
