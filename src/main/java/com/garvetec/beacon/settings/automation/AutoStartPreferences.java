/*
 * Shows two auto-start checkboxes, one per emitter target. A box can be switched on only once the
 * app has notification listener access and the permissions that EmitterStarter lists. When a box
 * is ticked, ensurePermission either sends the user to the listener settings or starts a
 * permission request, and rejects the change for now; when everything is already granted, it
 * stores true and checks the box. The request code sent out encodes the target, and both result
 * callbacks map it back and call ensurePermission again, so the flow resumes after each step.
 * Unticking is always accepted.
 */
package com.garvetec.beacon.settings.automation;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.widget.Toast;

import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.EmitterStarter;
import com.garvetec.beacon.R;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.receivers.NotificationListenerService;
import com.garvetec.beacon.util.PermissionList;

public class AutoStartPreferences extends com.takisoft.fix.support.v7.preference.PreferenceFragmentCompat {

    /**
     * Kept in a field so ensurePermission can tick the matching box itself when a later result
     * callback finds every grant in place.
     */
    private CheckBoxPreference elemntPreference;
    private CheckBoxPreference stravaPreference;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preference_advanced_features_auto_start);

        // Must run after addPreferencesFromResource, because findPreference only finds keys that
        // the inflated XML added; a key missing from the XML would make the binding throw.
        bindPreferences();
    }

    /**
     * Empty: the preferences are added in onCreate instead.
     */
    @Override
    public void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey) {
    }

    private void bindPreferences() {
        elemntPreference = (CheckBoxPreference) findPreference(getString(R.string.key_auto_start_elemnt));
        stravaPreference = (CheckBoxPreference) findPreference(getString(R.string.key_auto_start_strava));

        elemntPreference.setOnPreferenceChangeListener(createChangeListener(EmitterService.Target.ELEMNT));
        stravaPreference.setOnPreferenceChangeListener(createChangeListener(EmitterService.Target.STRAVA));
    }

    /**
     * The target is captured so one shared handler can tell which checkbox changed.
     */
    private Preference.OnPreferenceChangeListener createChangeListener(final EmitterService.Target application) {
        return (preference, newValue) -> shouldAcceptChange(application, preference, newValue);
    }

    private boolean shouldAcceptChange(EmitterService.Target application, Preference preference, Object newValue) {
        // Returning true stores the new value. Unticking (false) is always accepted; ticking is
        // accepted only when ensurePermission returns false, meaning nothing had to be asked for.
        // For example, ticking the first box without listener access opens the settings,
        // ensurePermission returns true, and the box stays unticked.
        return !((boolean) newValue) || !ensurePermission(application);
    }

    // Request codes 1-2 come back from the notification listener settings, 3-4 from the permission request
    private boolean ensurePermission(EmitterService.Target application) {
        // Returns true while a step is still pending, that is, the user was sent to settings or a
        // permission request went out. It returns false once listener access and permissions are
        // both in place; the preference is then written and checked directly, so a call from a
        // result callback, where no change listener is running, still takes effect.
        if (!hasNotificationListenerAccess()) {
            Toast.makeText(getActivity(), R.string.preference_auto_start_listener_explanation, Toast.LENGTH_SHORT).show();

            int requestCode = 0;
            switch (application) {
                case ELEMNT: requestCode = 1; break;
                case STRAVA: requestCode = 2; break;
                // Only the two targets get a code; any other target throws.
                default: throw new RuntimeException();
            }
            // The result arrives in onActivityResult with this code whether or not the user
            // enabled access.
            startActivityForResult(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"), requestCode);

            return true;
        }

        int requestCode = 0;
        switch (application) {
            case ELEMNT: requestCode = 3; break;
            case STRAVA: requestCode = 4; break;
            default: throw new RuntimeException();
        }

        String rationale = PermissionList.getExplanation(getContext());
        // A helper result of 1 is treated as a request still in progress; the answer comes back
        // through onRequestPermissionsResult with code 3 or 4.
        if (DeviceHelper.checkAndRequestPermissions(
                this,
                EmitterStarter.getPermissions(getContext()),
                requestCode,
                rationale)
                == 1) {
            return true;
        }

        Integer prefKey = null;
        CheckBoxPreference preference = null;
        if (application == EmitterService.Target.ELEMNT) {
            prefKey = R.string.key_auto_start_elemnt;
            preference = this.elemntPreference;
        }
        else if (application == EmitterService.Target.STRAVA) {
            prefKey = R.string.key_auto_start_strava;
            preference = this.stravaPreference;
        }

        // The value is stored under the target's key and shown in the checkbox; any other target
        // leaves both untouched.
        if (prefKey != null) {
            PreferenceManager.getDefaultSharedPreferences(getContext())
                    .edit().putBoolean(getString(prefKey), true).apply();
            preference.setChecked(true);
        }

        // false lets shouldAcceptChange accept the user's tick.
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only codes 1 and 2 are handled here; any other code gets only the superclass handling
        // above.
        switch (requestCode) {
            case 1:
            case 2:
                EmitterService.Target application = null;
                switch (requestCode) {
                    case 1: application = EmitterService.Target.ELEMNT; break;
                    case 2: application = EmitterService.Target.STRAVA; break;
                    default: throw new RuntimeException();
                }

                // If access was granted, we can resume the flow here
                if (hasNotificationListenerAccess()) {
                    // If the user came back without enabling access, nothing happens and the box
                    // stays unticked. With access, the flow moves on to the permission step, which
                    // may start a second request.
                    ensurePermission(application);
                }

                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        // Codes 3 and 4 come from the request made in ensurePermission. The permissions are
        // checked again instead of reading grantResult, so a partial grant leaves the box
        // unticked.
        switch (requestCode) {
            case 3:
            case 4:
                EmitterService.Target application = null;
                switch (requestCode) {
                    case 3: application = EmitterService.Target.ELEMNT; break;
                    case 4: application = EmitterService.Target.STRAVA; break;
                    default: throw new RuntimeException();
                }

                // If the permissions are now granted, we can resume the flow here
                String[] neededPermissions = EmitterStarter.getPermissions(getContext());
                if (!DeviceHelper.hasMissingPermissions(getActivity(), neededPermissions)) {
                    ensurePermission(application);
                }
        }
    }

    private boolean hasNotificationListenerAccess() {
        ComponentName cn = new ComponentName(getActivity(), NotificationListenerService.class);
        // The secure setting lists enabled listeners as flattened component names, and is null
        // when none are set. A substring match on this app's listener service name counts as
        // access.
        String flat = Settings.Secure.getString(getActivity().getContentResolver(), "enabled_notification_listeners");
        if (flat != null && flat.contains(cn.flattenToString())) return true;

        return false;
    }
}
