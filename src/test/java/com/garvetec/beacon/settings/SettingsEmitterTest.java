/*
 * Checks the emitter sub-screens of SubPreferenceActivity: validation and summaries of update
 * frequencies and battery levels, and message templates that load from and save to the account.
 * open builds a screen by name, and enter replays an EditTextPreference dialog's OK, so a value is
 * stored only if the change listener accepts it. assertAccepts probes that listener without
 * storing anything. SettingsAccountTest imports enter as well. The template test waits with
 * TestSupport.waitFor for each preference to be enabled again after a save.
 */
package com.garvetec.beacon.settings;

import android.app.Application;
import android.content.Intent;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.SubPreferenceActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The ride's sub-screens: update frequencies, battery levels and the contacts' message templates. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEmitterTest {

    private Application app;
    private String token;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        token = TestSupport.signIn(app);
    }

    /** A sub-screen as PreferenceHandler opens it: SubPreferenceActivity with the "fragment" extra. */
    static PreferenceFragmentCompat open(String screen) {
        // Unlike SettingsAccountTest.open, no activity is kept; only the fragment in frameLayout
        // is returned.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubPreferenceActivity.class).putExtra("fragment", screen);
        SubPreferenceActivity activity = Robolectric.buildActivity(SubPreferenceActivity.class, intent).setup().get();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(R.id.frameLayout);
    }

    /** What the text dialog does when closed with OK. */
    static void enter(EditTextPreference preference, String text) {
        // On refusal the text is left unchanged, so the summary keeps its old value.
        if (preference.callChangeListener(text)) preference.setText(text);
    }

    /**
     * The failing value is the assertion message, which shows which refusal broke.
     */
    static void assertAccepts(EditTextPreference preference, String accepted, String... refused) {
        assertTrue(preference.callChangeListener(accepted));
        for (String value : refused) assertFalse(value, preference.callChangeListener(value));
    }

    @Test
    public void updateFrequenciesAreCheckedAndSummarisedWithTheirBandwidth() {
        PreferenceFragmentCompat screen = open("advanced_emitter");
        EditTextPreference normal = (EditTextPreference) screen.findPreference("update_frequency");
        EditTextPreference lowEnergy = (EditTextPreference) screen.findPreference("update_frequency_low_energy");
        // 3600 s / 5 s = 720 updates an hour, shown as about 720 KB; at 300 s, 3600 / 300 = 12 KB.
        assertEquals("Every 5.0 seconds, about 720 KB per hour", normal.getSummary().toString());
        assertEquals("Every 300.0 seconds in low energy mode, about 12 KB per hour", lowEnergy.getSummary().toString());

        // The lowest accepted values here are 1 second for the normal rate and 60 for low energy;
        // 0.5 and 59.9 fall below, and non-numbers are refused.
        assertAccepts(normal, "1", "0.5", "abc");
        assertAccepts(lowEnergy, "60", "59.9", "abc");

        enter(normal, "10");
        // 0.5 is refused for low energy, so its summary stays at 300 seconds, while 10 s gives
        // 3600 / 10 = 360 KB.
        enter(lowEnergy, "0.5");
        assertEquals("Every 10.0 seconds, about 360 KB per hour", normal.getSummary().toString());
        assertEquals("Every 300.0 seconds in low energy mode, about 12 KB per hour", lowEnergy.getSummary().toString());
    }

    @Test
    public void batteryLevelsAreCheckedAndSummarised() {
        PreferenceFragmentCompat screen = open("battery_emitter");
        EditTextPreference low = (EditTextPreference) screen.findPreference("low_energy_battery_low_level");
        EditTextPreference critical = (EditTextPreference) screen.findPreference("critical_battery_level");
        assertEquals("Low energy mode below 20% battery", low.getSummary().toString());
        assertEquals("The ride stops below 5% battery", critical.getSummary().toString());

        // low accepts fractions and refuses -1 and 101; critical refuses 0 and 100.1 but accepts
        // 100.
        assertAccepts(low, "50.5", "-1", "101", "abc");
        assertAccepts(critical, "0", "100.1");
        assertTrue(critical.callChangeListener("100"));

        enter(low, "30");
        // 101 is refused, so the critical summary keeps 5%.
        enter(critical, "101");
        assertEquals("Low energy mode below 30% battery", low.getSummary().toString());
        assertEquals("The ride stops below 5% battery", critical.getSummary().toString());
    }

    @Test
    public void templatesLoadFromTheAccountAreSavedAndShowAgainAndFollowTheLanguage() throws Exception {
        // A start template is stored on the account before the screen opens, so the screen must
        // show it rather than the default.
        TestSupport.call("POST", "api/account", token, "{\"sms_template\":\"Off I go {link}\"}");
        PreferenceFragmentCompat screen = open("messages_emitter");
        EditTextPreference sms = (EditTextPreference) screen.findPreference("sms_message");
        EditTextPreference smsEnd = (EditTextPreference) screen.findPreference("sms_message_end");
        EditTextPreference mailEnd = (EditTextPreference) screen.findPreference("mail_message_end");
        // The sms preference becoming enabled marks the end of loading from the account.
        TestSupport.waitFor(sms::isEnabled);
        assertEquals("Off I go {link}", sms.getSummary().toString());
        assertEquals("{name} has finished the ride safely. {link}", smsEnd.getSummary().toString());
        assertTrue(smsEnd.isEnabled());

        // Edited end templates are saved on the account under the names the screen reads back.
        enter(smsEnd, "Home safe {link}");
        TestSupport.waitFor(smsEnd::isEnabled);
        enter(mailEnd, "Arrived, see {link}");
        TestSupport.waitFor(mailEnd::isEnabled);
        // The default, whatever its case, is saved as no template of one's own.
        enter(sms, "{NAME} IS STARTING A BIKE RIDE. FOLLOW IT LIVE: {LINK}");
        // The summary shows the default in its own case right after enter; the server then keeps
        // null for sms_template.
        assertEquals("{name} is starting a bike ride. Follow it live: {link}", sms.getSummary().toString());
        TestSupport.waitFor(sms::isEnabled);
        JSONObject user = TestSupport.call("GET", "api/account", token, null).getJSONObject("user");
        assertEquals("Home safe {link}", user.getString("sms_template_end"));
        assertEquals("Arrived, see {link}", user.getString("mail_template_end"));
        assertTrue(user.isNull("sms_template"));

        // A fresh screen reads the saved end templates back from the account.
        PreferenceFragmentCompat again = open("messages_emitter");
        EditTextPreference smsEndAgain = (EditTextPreference) again.findPreference("sms_message_end");
        TestSupport.waitFor(smsEndAgain::isEnabled);
        assertEquals("Home safe {link}", smsEndAgain.getSummary().toString());
        assertEquals("Arrived, see {link}", again.findPreference("mail_message_end").getSummary().toString());

        // Languages offered by the account; choosing one reloads the default texts in it.
        ListPreference language = (ListPreference) again.findPreference("language_selector");
        assertEquals(Arrays.asList("English - United States", "French - France"), Arrays.asList(language.getEntries()));
        assertEquals("en-US", language.getValue());
        // The same accept-then-store path as enter, for a ListPreference.
        if (language.callChangeListener("fr-FR")) language.setValue("fr-FR");
        EditTextPreference smsAgain = (EditTextPreference) again.findPreference("sms_message");
        // The French start text arrives asynchronously after the change, and the account's
        // current_locale follows it.
        TestSupport.waitFor(() -> smsAgain.getSummary().toString().contains("part à vélo"));
        assertEquals("fr-FR", TestSupport.call("GET", "api/account", token, null).getString("current_locale"));
    }
}
