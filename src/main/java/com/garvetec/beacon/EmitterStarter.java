/*
 * Checks and preference values needed before EmitterService runs a ride are gathered here. start
 * first asks DeviceHelper about missing permissions and then about location, and only when a check
 * returns zero does startService send START_EMITTER with the notify and lowEnergy extras. Each
 * extra comes from its start key when one is stored and otherwise from the settings' own key.
 * saveNotificationPrefs copies the current settings into the start keys. All state lives in the
 * default shared preferences; the class itself holds none.
 */
package com.garvetec.beacon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.util.PermissionList;

/**
 * Starts a ride. The values under notifyPrefKey and lowEnergyPrefKey win over the settings.
 */
public class EmitterStarter {
    public static final String notifyPrefKey = "start_notify_contacts";
    public static final String lowEnergyPrefKey = "start_low_energy";

    public static String[] getPermissions(Context context) {
        return PermissionList.getRequiredPermissions(context);
    }

    /**
     * Called when a ride ends: stores the settings' current values under the start keys.
     */
    public static void saveNotificationPrefs(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit()
                .putBoolean(notifyPrefKey, getDefaultNotify(context, prefs))
                .putBoolean(lowEnergyPrefKey, prefs.getBoolean(context.getString(R.string.key_low_energy), false))
                .apply();
    }

    /**
     * Gives the settings value, or the resource default when the user never set it;
     * saveNotificationPrefs and startService both call it, so they use the same fallback.
     */
    private static boolean getDefaultNotify(Context context, SharedPreferences prefs) {
        return prefs.getBoolean(context.getString(R.string.key_notify_contacts),
                context.getResources().getBoolean(R.bool.preference_notify_contacts_default));
    }

    /**
     * Asks for missing permissions first; their result comes back to the activity with
     * requestCode, which starts again from there.
     */
    public static void start(final Activity activity, int requestCode) {
        // Any nonzero result stops here and nothing starts until start is called again.
        if (DeviceHelper.checkAndRequestPermissions(activity, getPermissions(activity), requestCode,
                PermissionList.getExplanation(activity)) != 0)
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        // Confirming the low-precision dialog goes on with the start.
        DeviceHelper.ContinueCheck check = new DeviceHelper.ContinueCheck() {
            @Override
            public boolean canContinue() {
                return true;
            }

            @Override
            public void onContinue() {
                startService(activity);
            }
        };
        // The "askImprecise" preference, true when unset, is passed through as the last argument.
        // A zero result starts the service at once; otherwise the check's onContinue starts it
        // later.
        if (DeviceHelper.checkLocationEnabled(activity, requestCode, null, check, prefs.getBoolean("askImprecise", true)) == 0)
            startService(activity);
    }

    private static void startService(Activity activity) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Intent intent = new Intent(activity, EmitterService.class);
        intent.setAction("START_EMITTER");
        // Example: with no start_notify_contacts stored and the settings key unset, the extra is
        // the value of preference_notify_contacts_default.
        intent.putExtra("notify", prefs.getBoolean(notifyPrefKey, getDefaultNotify(activity, prefs)));
        // With neither the start key nor the settings key stored, low energy is false.
        intent.putExtra("lowEnergy", prefs.getBoolean(lowEnergyPrefKey,
                prefs.getBoolean(activity.getString(R.string.key_low_energy), false)));
        activity.startService(intent);
    }
}
