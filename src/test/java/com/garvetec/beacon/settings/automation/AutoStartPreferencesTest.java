/*
 * Robolectric test of the auto-start settings screen, opened through SubPreferenceActivity with
 * the "auto_start_advanced_features" extra. Clicking the Strava box leaves it unticked, shows an
 * explanation toast and opens the notification-listener settings for a result. Once the listener
 * is enabled and the result returns, a rationale dialog leads to a fine-location request, and
 * granting it ticks and saves the box. The steps run in order on shared state: the final ELEMNT
 * click is taken at once only because the Strava steps left access and permission in place.
 */
package com.garvetec.beacon.settings.automation;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.CheckBoxPreference;

import com.garvetec.beacon.R;
import com.garvetec.beacon.activities.SubPreferenceActivity;
import com.garvetec.beacon.receivers.NotificationListenerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The auto-start settings: ticking a box first asks for notification access, then for permissions. */
@RunWith(RobolectricTestRunner.class)
public class AutoStartPreferencesTest {

    @Test
    public void tickingAsksForNotificationAccessThenPermissionsAndUntickingIsFree() {
        // The "fragment" extra chooses which preference screen SubPreferenceActivity shows.
        SubPreferenceActivity activity = Robolectric.buildActivity(SubPreferenceActivity.class,
                new Intent().putExtra("fragment", "auto_start_advanced_features")).setup().get();
        AutoStartPreferences fragment = (AutoStartPreferences) activity.getSupportFragmentManager()
                .findFragmentById(R.id.frameLayout);
        CheckBoxPreference strava = (CheckBoxPreference) fragment.findPreference("auto_start_strava");
        CheckBoxPreference elemnt = (CheckBoxPreference) fragment.findPreference("auto_start_elemnt");
        // Each box stores its ticked state in the default preferences under its own key.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        ShadowActivity shadow = shadowOf(activity);

        strava.performClick();
        // Without notification access the click does not tick the box.
        assertFalse(strava.isChecked());
        assertEquals(activity.getString(R.string.preference_auto_start_listener_explanation), ShadowToast.getTextOfLatestToast());
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        // The system settings screen for notification access is started for a result.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", settings.intent.getAction());

        // the user allows access in the system settings and comes back: the permission is asked next
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, NotificationListenerService.class).flattenToString());
        // The listener was just written into the secure "enabled_notification_listeners" setting;
        // the fragment checks access again when this result arrives and then shows the rationale.
        shadow.receiveResult(settings.intent, Activity.RESULT_OK, null);
        AlertDialog rationale = (AlertDialog) ShadowDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the positive button posted, so the permission request has been made.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // The box stays unticked while the permission answer is pending.
        assertFalse(strava.isChecked());

        // The grant is recorded first, so a permission check made while handling the answer sees
        // it as granted.
        shadowOf(activity.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // Delivering the answer through the activity hands it on to the fragment that asked.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(strava.isChecked());
        assertTrue(prefs.getBoolean("auto_start_strava", false));

        strava.performClick();
        // Reading with a default of true makes the check prove that false was written, not merely
        // absent.
        assertFalse(prefs.getBoolean("auto_start_strava", true));

        // with access and permissions in place, a tick is taken at once
        elemnt.performClick();
        // No toast, settings screen or request is needed now; the tick is saved at once.
        assertTrue(elemnt.isChecked());
        assertTrue(prefs.getBoolean("auto_start_elemnt", false));
    }
}
