package com.garvetec.beacon.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.settings.account.AccountFragment;
import com.garvetec.beacon.settings.account.TwitterFragment;
import com.garvetec.beacon.settings.automation.AutoStartPreferences;
import com.garvetec.beacon.settings.automation.MessagesFromContactsPreferences;
import com.garvetec.beacon.settings.emitter.BatteryPreferences;
import com.garvetec.beacon.settings.emitter.EmitterAdvancedPreferences;
import com.garvetec.beacon.settings.emitter.EmitterDefaultsPreferences;
import com.garvetec.beacon.settings.emitter.EmitterMessagesPreferences;

import io.sentry.Sentry;

import java.util.HashMap;

/**
 * Hosts a single preference sub-section, chosen by the "fragment" extra.
 */
public class SubPreferenceActivity extends AppCompatActivity {
    /**
     * Maps the "fragment" extra to the preference screen to show. Each key here needs a matching
     * entry in fragmentTitles, because both maps are read with the same key.
     */
    private final HashMap<String, Class<? extends android.support.v4.app.Fragment>> fragmentClasses = new HashMap<String, Class<? extends android.support.v4.app.Fragment>>() {{
        put("advanced_emitter", EmitterAdvancedPreferences.class);
        put("messages_emitter", EmitterMessagesPreferences.class);
        put("battery_emitter", BatteryPreferences.class);
        put("defaults_emitter", EmitterDefaultsPreferences.class);
        put("auto_start_advanced_features", AutoStartPreferences.class);
        put("messages_from_contacts_advanced_features", MessagesFromContactsPreferences.class);
        put("third_party_account", TwitterFragment.class);
        put("account_my_account", AccountFragment.class);
    }};

    /**
     * Action bar title string resource for each key of fragmentClasses.
     */
    private final HashMap<String, Integer> fragmentTitles = new HashMap<String, Integer>() {{
        put("advanced_emitter", R.string.preference_subsection_activity_title_emitter_advanced);
        put("messages_emitter", R.string.preference_subsection_activity_title_emitter_messages);
        put("battery_emitter", R.string.preference_subsection_activity_title_emitter_battery);
        put("defaults_emitter", R.string.preference_subsection_activity_title_emitter_defaults);
        put("auto_start_advanced_features", R.string.preference_subsection_activity_title_advanced_auto_start);
        put("messages_from_contacts_advanced_features", R.string.preference_subsection_activity_title_advanced_messages);
        put("third_party_account", R.string.preference_subsection_account_connect_with_activity_title);
        put("account_my_account", R.string.preference_subsection_account_my_account_activity_title);
    }};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate and setContentView, so whatever it applies is in place
        // before any view is created.
        ThemeHelper.applyTheme(this, false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sub_preference);

        Intent intent = getIntent();
        String rawFragment = intent.getStringExtra("fragment");

        final android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        // The title and up button are set only when actionBar is non-null.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(fragmentTitles.get(rawFragment));
        }

        // Screens are created by reflection, so every mapped class needs an accessible no-argument
        // constructor.
        Class<? extends android.support.v4.app.Fragment> fragmentClass = fragmentClasses.get(rawFragment);
        android.support.v4.app.Fragment fragment;
        try {
            fragment = fragmentClass.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            e.printStackTrace();
            Sentry.capture(e);
            finish();
            return;
        }

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.frameLayout, fragment)
                .commit();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow in the action bar behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
