/*
 * Drives IntroActivity under Robolectric by clicking its Next and Done buttons, found by their
 * text, and checks which slide shows through the title view. One test walks every slide with the
 * location permission refused, one starts with it already granted, and one reopens the intro from
 * the settings tab of a signed-in MainActivity. The slide checks compare resolved title strings,
 * so a reordered or retitled slide changes which assertion fails. Back behaves differently in the
 * first and third tests: it steps one slide back in the first and leaves the intro in the third.
 */
package com.garvetec.beacon.activities;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.activities.sharedaccounts.SharedAccountsSelectorActivity;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.settings.SettingsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The intro: its slides, the permission slide, the contacts button, and reopening it from the settings. */
@RunWith(RobolectricTestRunner.class)
public class IntroTest {

    private static String title(IntroActivity intro) {
        return ((TextView) intro.findViewById(R.id.txt_title_slide)).getText().toString();
    }

    /**
     * The expected title is resolved through the activity, so the check follows whatever language
     * the resources load in.
     */
    private static void assertSlide(IntroActivity intro, int titleRes) {
        assertEquals(intro.getString(titleRes), title(intro));
    }

    /** A button of the intro's bar, by its text. */
    private static Button button(View view, String text) {
        // Depth-first search, first match wins; contentEquals compares the CharSequence, so a
        // styled label still matches its plain text.
        if (view instanceof Button && text.contentEquals(((Button) view).getText())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    private static void next(IntroActivity intro) {
        View root = intro.getWindow().getDecorView();
        // On the last slide the bar shows Done instead of Next, so the fallback clicks Done; with
        // neither present the click throws a NullPointerException.
        Button next = button(root, "Next");
        (next != null ? next : button(root, "Done")).performClick();
    }

    @Test
    public void slidesAskForLocationAndOpenTheContacts() {
        // setup() takes the activity through create, start and resume, so the first slide is laid
        // out and its title can be read.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertSlide(intro, R.string.intro_slide_presentation_title);
        next(intro);
        assertSlide(intro, R.string.intro_slide_permission_title);

        // Next on the permission slide requests the permission instead of moving on, which is why
        // the slide is unchanged right after.
        next(intro);
        ShadowActivity.PermissionsRequest asked = shadowOf(intro).getLastRequestedPermission();
        // The same request code is passed back below, so the result reaches the request the intro
        // made.
        assertEquals(15621, asked.requestCode);
        assertArrayEquals(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, asked.requestedPermissions);
        assertSlide(intro, R.string.intro_slide_permission_title);
        // a refusal does not hold the intro back: the permission is only a possible one
        intro.onRequestPermissionsResult(15621, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertSlide(intro, R.string.intro_slide_contacts_title);

        Button contacts = button(intro.getWindow().getDecorView(), intro.getString(R.string.intro_slide_contacts_button));
        assertEquals(View.VISIBLE, contacts.getVisibility());
        // The contacts button opens the shared accounts list while the intro stays open behind it.
        contacts.performClick();
        Intent selector = shadowOf(intro).getNextStartedActivity();
        assertEquals(SharedAccountsSelectorActivity.class.getName(), selector.getComponent().getClassName());
        assertFalse(intro.isFinishing());

        next(intro);
        assertSlide(intro, R.string.intro_slide_final_title);
        // Back from the final slide steps to the previous one here instead of leaving the intro.
        intro.onBackPressed();
        assertSlide(intro, R.string.intro_slide_contacts_title);
        next(intro);
        // The first click moves to the final slide, the second is Done, which finishes the intro.
        next(intro);
        assertTrue(intro.isFinishing());
    }

    @Test
    public void aGrantedLocationIsNotAskedAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the activity is built, so the permission slide finds it already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        next(intro);
        next(intro);
        // Null means no permission request was made at all.
        assertNull(shadowOf(intro).getLastRequestedPermission());
        assertSlide(intro, R.string.intro_slide_contacts_title);
    }

    @Test
    public void reopenedFromSettingsBackLeaves() throws Exception {
        // The server must run because signIn registers a user over HTTP before MainActivity opens.
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        // no ride runs: the service is not there to bind
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, EmitterService.class));
        // Stored as false before MainActivity is built, so its start does not open the intro; it
        // is then set to true to show that the tutorial preference clears it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro_later", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro_later", true).commit();
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Tab 2 puts the settings fragment in R.id.container; idling the looper lets that fragment
        // transaction commit before the lookup.
        tabs.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.container);

        settings.findPreference(main.getString(R.string.key_tutorial)).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intent.getComponent().getClassName());
        // The default passed is true, so reading false proves the click stored false.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("intro_later", true));

        // Built from the intent MainActivity sent, so the intro runs with whatever extras the
        // settings launch set.
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        next(intro);
        assertSlide(intro, R.string.intro_slide_permission_title);
        // Back on the second slide finishes the intro, unlike the step back seen in the first
        // test.
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
    }
}
