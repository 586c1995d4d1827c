package com.garvetec.beacon.settings.items;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceScreen;

import com.c.a.a.a.a_2;
import com.c.a.a.b;
import com.c.a.b_2;
import com.takisoft.fix.support.v7.preference.c;
import com.garvetec.beacon.R;

public class AboutPreferences extends PreferenceHandler {

	public AboutPreferences(c preferenceFragment) {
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

	private void setVersionSummary() {
		Preference preference = fragment.a(fragment.a(R.string.key_version));

		preference.a("1.174");
	}

	private void addBuildTypeItem() {
		if (!"release".equals("debug") || fragment.o() == null) {
			return;
		}

		PreferenceScreen preferenceScreen = fragment.a().a(fragment.o());
		preferenceScreen.b(R.string.preference_app_type_name);
		preferenceScreen.c(R.string.preference_app_type_debug);
		preferenceScreen.a(true);
		preferenceScreen.b(true);
		fragment.f().d(preferenceScreen);
	}

	private void setupOpenSourceLibraries() {
		b_2 libs = new b_2.a(fragment.n())
				.a(
						new a_2("Android Support Library")
								.b("https://developer.android.com/topic/libraries/support-library/index.html")
								.a(b.APACHE)
								.a("Copyright (C) 2012 The Android Open Source Project")
								.a(),
						new a_2("AttributionPresenter")
								.a("Copyright 2017 Alex Sample")
								.a(b.APACHE)
								.b("https://code.example/alexsample/AttributionPresenter")
								.a(),
						new a_2("Android Support library - preference v7 bugfix")
								.a("The Unlicense and Apache License 2.0", "https://raw.code.example/robinexample/Android-Support-Preference-V7-Fix/master/LICENSE")
								.b("https://code.example/robinexample/Android-Support-Preference-V7-Fix")
								.a(),
						new a_2("Volley")
								.a(b.APACHE)
								.a("Copyright (C) 2012 The Android Open Source Project")
								.b("https://github.com/google/volley")
								.a(),
						new a_2("android-phone-field")
								.a(b.MIT)
								.a("Copyright 2016 Lamudi")
								.b("https://github.com/lamudi-gmbh/android-phone-field")
								.a(),
						new a_2("custom-google-signin-button")
								.a(b.MIT)
								.a("Copyright (c) [2017] [Jamie Example]")
								.b("https://code.example/jamieexample/custom-google-signin-button")
								.a(),
						new a_2("Android Material Intro Screen")
								.a(b.MIT)
								.b("https://github.com/TangoAgency/material-intro-screen")
								.a(),
						new a_2("MaterialProgressBar")
								.a(b.APACHE)
								.b("https://code.example/samexample/MaterialProgressBar")
								.a()
				)
				.a();

		// The library list is built once during setup and is reused on every click.
		fragment.a("open_source_libraries").a(preference -> showOpenSourceLibraries(libs, preference));
	}

	/**
	 * Returning true marks the click as handled.
	 */
	private boolean showOpenSourceLibraries(b_2 attributionPresenter, Preference preference) {
		attributionPresenter.a(fragment.a(R.string.preference_open_source_libraries));

		return true;
	}

	/**
	 * Clicking the rate row opens the app's own store listing, built from the package name.
	 */
	private void setupRateItem() {
		fragment.a("rate").a(this::openStorePage);
	}

	private boolean openStorePage(Preference preference) {
		// Tries the store app first; if no app handles that scheme, falls back to the web page.
		try {
			Intent intent = createStoreIntent("market://details");

			fragment.a(intent);
		} catch (ActivityNotFoundException anfe) {
			Intent intent = createStoreIntent("https://play.google.com/store/apps/details");

			fragment.a(intent);
		}

		return true;
	}

	private Intent createStoreIntent(String base) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", base, fragment.n().getPackageName())));

		// NO_HISTORY keeps the store page out of this app's back stack. MULTIPLE_TASK with the
		// document flag opens it in a separate task.
		int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// The document flag needs API 21; older devices get the deprecated flag instead.
			flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
		} else {
			//noinspection deprecation
			flags |= Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
		}

		intent.addFlags(flags);

		return intent;
	}

	private void setupDeveloperItem() {
		fragment.a(fragment.a(R.string.key_developer)).a(this::openDeveloperProfile);
	}

	private boolean openDeveloperProfile(Preference preference) {
		// The profile address comes from a string resource, so changing it needs no code change.
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(fragment.a(R.string.preference_profile_url)));

		fragment.a(intent);

		return true;
	}
}
