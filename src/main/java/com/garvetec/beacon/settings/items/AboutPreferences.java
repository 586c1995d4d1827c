/*
 * Fills in the About section by setting the version summary and attaching click actions. These
 * actions open the store listing, a dialog of open source attributions and a developer profile
 * page. init runs from the base constructor, so every key it looks up must already exist on the
 * fragment's screen; a null from findPreference would throw during construction. Each click
 * handler returns true, which marks the click as handled.
 */
package com.garvetec.beacon.settings.items;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.License;
import com.franmontiel.attributionpresenter.AttributionPresenter;
import com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat;
import com.garvetec.beacon.R;

public class AboutPreferences extends PreferenceHandler {

	public AboutPreferences(PreferenceFragmentCompat preferenceFragment) {
		super(preferenceFragment);
	}

	@Override
	public void init() {
		setVersionSummary();

		addBuildTypeItem();

		setupRateItem();

		setupOpenSourceLibraries();

		setupDeveloperItem();
	}

	/**
	 * Sets the summary of the version item to a fixed string rather than reading it from build
	 * information.
	 */
	private void setVersionSummary() {
		Preference preference = fragment.findPreference(fragment.getString(R.string.key_version));

		preference.setSummary("1.174");
	}

	private void addBuildTypeItem() {
		if (!"release".equals("debug") || fragment.getActivity() == null) {
			return;
		}

		PreferenceScreen preferenceScreen = fragment.getPreferenceManager().createPreferenceScreen(fragment.getActivity());
		preferenceScreen.setTitle(R.string.preference_app_type_name);
		preferenceScreen.setSummary(R.string.preference_app_type_debug);
		preferenceScreen.setEnabled(true);
		preferenceScreen.setSelectable(true);
		fragment.getPreferenceScreen().addPreference(preferenceScreen);
	}

	private void setupOpenSourceLibraries() {
		// Built once during setup and captured by the click listener, so every tap shows the same
		// list of eight attributions without rebuilding it.
		AttributionPresenter libs = new AttributionPresenter.Builder(fragment.getContext())
				.addAttributions(
						new Attribution.Builder("Android Support Library")
								.setWebsite("https://developer.android.com/topic/libraries/support-library/index.html")
								.addLicense(License.APACHE)
								.addCopyrightNotice("Copyright (C) 2012 The Android Open Source Project")
								.build(),
						new Attribution.Builder("AttributionPresenter")
								.addCopyrightNotice("Copyright 2017 Alex Sample")
								.addLicense(License.APACHE)
								.setWebsite("https://code.example/alexsample/AttributionPresenter")
								.build(),
						new Attribution.Builder("Android Support library - preference v7 bugfix")
								.addLicense("The Unlicense and Apache License 2.0", "https://raw.code.example/robinexample/Android-Support-Preference-V7-Fix/master/LICENSE")
								.setWebsite("https://code.example/robinexample/Android-Support-Preference-V7-Fix")
								.build(),
						new Attribution.Builder("Volley")
								.addLicense(License.APACHE)
								.addCopyrightNotice("Copyright (C) 2012 The Android Open Source Project")
								.setWebsite("https://github.com/google/volley")
								.build(),
						new Attribution.Builder("android-phone-field")
								.addLicense(License.MIT)
								.addCopyrightNotice("Copyright 2016 Lamudi")
								.setWebsite("https://github.com/lamudi-gmbh/android-phone-field")
								.build(),
						new Attribution.Builder("custom-google-signin-button")
								.addLicense(License.MIT)
								.addCopyrightNotice("Copyright (c) [2017] [Jamie Example]")
								.setWebsite("https://code.example/jamieexample/custom-google-signin-button")
								.build(),
						new Attribution.Builder("Android Material Intro Screen")
								.addLicense(License.MIT)
								.setWebsite("https://github.com/TangoAgency/material-intro-screen")
								.build(),
						new Attribution.Builder("MaterialProgressBar")
								.addLicense(License.APACHE)
								.setWebsite("https://code.example/samexample/MaterialProgressBar")
								.build()
				)
				.build();

		// Looked up by a literal key rather than a string resource, so it must match the key used
		// in the preference XML.
		fragment.findPreference("open_source_libraries").setOnPreferenceClickListener(preference -> showOpenSourceLibraries(libs, preference));
	}

	/**
	 * Shows the attribution dialog with the open source libraries string as its title, and returns
	 * true to consume the click.
	 */
	private boolean showOpenSourceLibraries(AttributionPresenter attributionPresenter, Preference preference) {
		attributionPresenter.showDialog(fragment.getString(R.string.preference_open_source_libraries));

		return true;
	}

	private void setupRateItem() {
		fragment.findPreference("rate").setOnPreferenceClickListener(this::openStorePage);
	}

	/**
	 * First tries the market scheme, which a store app handles. If no activity can handle it,
	 * ActivityNotFoundException leads to a second try with the web URL, which a browser can open.
	 */
	private boolean openStorePage(Preference preference) {
		try {
			Intent intent = createStoreIntent("market://details");

			fragment.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Intent intent = createStoreIntent("https://play.google.com/store/apps/details");

			fragment.startActivity(intent);
		}

		return true;
	}

	private Intent createStoreIntent(String base) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", base, fragment.getContext().getPackageName())));

		// NO_HISTORY keeps the store activity off the back stack once the user leaves it.
		// MULTIPLE_TASK, together with the document flag added below, lets the store open in a
		// task separate from this app.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

		// API 21 introduced FLAG_ACTIVITY_NEW_DOCUMENT; older releases get the deprecated flag,
		// which has the same value.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		} else {
			//noinspection deprecation
			flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		}

		intent.addFlags(flags);

		return intent;
	}

	private void setupDeveloperItem() {
		fragment.findPreference(fragment.getString(R.string.key_developer)).setOnPreferenceClickListener(this::openDeveloperProfile);
	}

	/**
	 * Opens the profile URL from string resources with a plain view intent.
	 */
	private boolean openDeveloperProfile(Preference preference) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.getString(R.string.preference_profile_url)));

		fragment.startActivity(intent);

		return true;
	}
}
