/*
 * Robolectric tests that open MainActivity's third tab, where a SettingsFragment fills the
 * container, and check what its preference rows do. Each test builds a fresh MainActivity after
 * setUp has called TestSupport's server and signIn helpers and made EmitterService unbindable. One
 * test clicks every row, follows the started intent into a SubPreferenceActivity, then checks that
 * the sensors summary follows sensors saved to the ACCOUNT preferences once a sub-screen returns.
 * The other tests pick the dark theme and expect a re-created activity still on the settings tab,
 * and check the about rows: libraries dialog, store link with its web fallback, and profile link.
 */
package com.garvetec.beacon.settings;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.widget.TextView;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.MainActivity;
import com.garvetec.beacon.activities.SubPreferenceActivity;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.settings.account.AccountFragment;
import com.garvetec.beacon.settings.account.TwitterFragment;
import com.garvetec.beacon.settings.automation.AutoStartPreferences;
import com.garvetec.beacon.settings.automation.MessagesFromContactsPreferences;
import com.garvetec.beacon.settings.emitter.BatteryPreferences;
import com.garvetec.beacon.settings.emitter.EmitterAdvancedPreferences;
import com.garvetec.beacon.settings.emitter.EmitterDefaultsPreferences;
import com.garvetec.beacon.settings.emitter.EmitterMessagesPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings tab of MainActivity: its rows, the sub-screens they open, the theme and "about". */
@RunWith(RobolectricTestRunner.class)
public class SettingsMainTest {

    /**
     * Robolectric's application for the current test; setUp sets it again before each test, and
     * the tests use it for preferences and shadows.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        // Sign-in happens in setUp, so it is in place before any test builds MainActivity.
        TestSupport.signIn(app);
        // No ride in these tests: MainActivity's binding to EmitterService finds nothing.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EmitterService.class));
    }

    /** MainActivity on its settings tab; returns the SettingsFragment shown. */
    static SettingsFragment openSettingsTab(ActivityController<MainActivity> controller) {
        // Tab index 2 is the settings tab; the theme test expects the same position after
        // re-creation.
        TabLayout tabs = controller.get().findViewById(R.id.tabs);
        tabs.getTabAt(2).select();
        // Zero milliseconds runs only tasks that are already due, so the fragment switch posted by
        // the tab selection is done before the container is read.
        idle(0);
        // The cast fails the test with a ClassCastException if the container holds any other
        // fragment.
        return (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Advances the main looper's clock by millis and runs every task due by then.
     */
    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void eachRowOpensItsScreenAndTheSensorsSummaryFollowsTheSavedSensors() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment settings = openSettingsTab(controller);
        Preference sensors = settings.findPreference("sensors");
        // With no sensors saved, the summary reads "No sensor".
        assertEquals("No sensor", sensors.getSummary().toString());

        // Each row holds the preference key to click, the "fragment" extra the started intent must
        // carry and the fragment class SubPreferenceActivity must show; only the last row's key
        // equals its extra.
        String[][] rows = {
                {"emitter_advanced", "advanced_emitter", EmitterAdvancedPreferences.class.getName()},
                {"emitter_messages", "messages_emitter", EmitterMessagesPreferences.class.getName()},
                {"emitter_battery", "battery_emitter", BatteryPreferences.class.getName()},
                {"emitter_defaults", "defaults_emitter", EmitterDefaultsPreferences.class.getName()},
                {"advanced_feature_auto_start", "auto_start_advanced_features", AutoStartPreferences.class.getName()},
                {"advanced_feature_messages_from_contacts", "messages_from_contacts_advanced_features", MessagesFromContactsPreferences.class.getName()},
                {"account_third_party_services", "third_party_account", TwitterFragment.class.getName()},
                {"account_my_account", "account_my_account", AccountFragment.class.getName()}};
        ShadowActivity main = shadowOf(controller.get());
        for (String[] row : rows) {
            settings.findPreference(row[0]).performClick();
            // Sixty milliseconds lets a start that the click posts with a short delay run before
            // the intent is read.
            idle(60);
            // Each call takes the next recorded start, so every loop pass reads the start of its
            // own click; a missing start gives null and fails on the next line.
            ShadowActivity.IntentForResult started = main.getNextStartedActivityForResult();
            assertEquals(SubPreferenceActivity.class.getName(), started.intent.getComponent().getClassName());
            assertEquals(row[1], started.intent.getStringExtra("fragment"));
            // The support library puts the fragment's index in the upper 16 bits of a request code
            // started from a fragment, so only the low 16 bits carry 8; for index 0 the code is (1
            // << 16) + 8 = 65544, and 65544 & 0xffff = 8.
            assertEquals(8, started.requestCode & 0xffff);

            // Builds the sub-screen from the very intent the click started, so the extra is what
            // chooses the fragment.
            SubPreferenceActivity screen = Robolectric.buildActivity(SubPreferenceActivity.class, started.intent).setup().get();
            Fragment shown = screen.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
            assertEquals(row[2], shown.getClass().getName());
            // The sub-screen's action bar shows the same title as the row that opened it.
            assertEquals(settings.findPreference(row[0]).getTitle(), screen.getSupportActionBar().getTitle());
            screen.finish();
        }

        // Sensors saved meanwhile (the sensor selector writes them) show once a sub-screen returns.
        app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).edit().putString("sensors",
                "[{\"name\":\"Polar H7\",\"address\":\"A\",\"sensor_type\":\"HEARTH_RATE\"},"
                        + "{\"name\":\"Wahoo RPM\",\"address\":\"B\",\"sensor_type\":\"CADENCE\"}]").commit();
        // The ACCOUNT preferences were written with no screen open; a result coming back from this
        // sub-screen is what makes the settings refresh the summary.
        settings.findPreference("emitter_battery").performClick();
        idle(60);
        main.receiveResult(main.getNextStartedActivity(), Activity.RESULT_OK, null);
        // Names follow the saved order, joined by a comma and a space.
        assertEquals("Polar H7, Wahoo RPM", sensors.getSummary().toString());
    }

    @Test
    public void choosingTheDarkThemeRecreatesMainActivityOnTheSettingsTab() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity before = controller.get();
        // Before any choice, the activity runs on the light AppTheme.
        assertEquals(R.style.AppTheme, (int) shadowOf(before).callGetThemeResId());
        ListPreference theme = (ListPreference) openSettingsTab(controller).findPreference("app_theme");

        // As the list dialog does on a choice.
        if (theme.callChangeListener("dark")) theme.setValue("dark");
        // The choice is saved under "app_theme" in the default preferences.
        assertEquals("dark", PreferenceManager.getDefaultSharedPreferences(app).getString("app_theme", null));
        // Waits the platform's short animation time, so a deferred re-creation has run before the
        // controller is read again.
        idle(app.getResources().getInteger(android.R.integer.config_shortAnimTime));

        // The controller follows the re-creation, so get() now returns the new instance; the
        // reference check proves it differs.
        MainActivity after = controller.get();
        assertTrue(after != before);
        assertEquals(R.style.AppTheme_Dark, (int) shadowOf(after).callGetThemeResId());
        // The re-created activity opens on the settings tab again, not the first tab.
        assertEquals(2, ((TabLayout) after.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertTrue(after.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingsFragment);
    }

    @Test
    public void aboutRowsShowTheLibrariesRateTheAppAndOpenTheProfile() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsFragment settings = openSettingsTab(controller);
        ShadowActivity main = shadowOf(controller.get());

        settings.findPreference("open_source_libraries").performClick();
        // Robolectric records the last dialog shown; the click should have opened the libraries
        // dialog.
        AlertDialog libraries = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(libraries.isShowing());
        String text = ((TextView) libraries.findViewById(android.R.id.message)).getText().toString();
        // The message text lists the attributions by name, so both library names appear in it.
        assertTrue(text.contains("Volley") && text.contains("MaterialProgressBar"));

        settings.findPreference("rate").performClick();
        Intent rate = main.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // The first attempt targets the store app's market address for this package.
        assertEquals("market://details?id=com.garvetec.beacon", rate.getDataString());
        // With FLAG_ACTIVITY_NO_HISTORY, the store screen is not left on the back stack.
        assertTrue((rate.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);

        // Without a store app, the store's web page opens instead.
        shadowOf(app).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.garvetec.beacon"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Registers a browser for the web intent only, so just the fallback resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser);
        settings.findPreference("rate").performClick();
        // The web page is opened in place of the store.
        assertEquals(web.getDataString(), main.getNextStartedActivity().getDataString());

        // Checks off again, so the profile link starts without a registered handler.
        shadowOf(app).checkActivities(false);
        settings.findPreference("developer").performClick();
        Intent profile = main.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        // The profile address comes from the preference_profile_url string resource.
        assertEquals(app.getString(R.string.preference_profile_url), profile.getDataString());
    }
}
