/*
 * Watches status-bar notifications and turns matching ones into automatic start and stop requests
 * for EmitterService. Both posted and removed notifications go to handleNotification. It requires
 * a stored account token, matches the package and notification id, and maps the package to a
 * Target. For Strava, a post requests a start and a removal requests a stop. For ELEMNT, the
 * posted text is compared with a string read from that app's own resources. requestAutoStart and
 * requestAutoStop check per-target preferences and the current ride state, and startEmitter adds
 * permission, GPS and battery checks before sending START_EMITTER.
 */
package com.garvetec.beacon.receivers;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.EmitterStarter;
import com.garvetec.beacon.R;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.ride.RideStorage;
import com.garvetec.beacon.emitter.ride.RideState;

import java.util.HashMap;
import java.util.Map;

public class NotificationListenerService extends android.service.notification.NotificationListenerService {
    private static final String logTag = NotificationListenerService.class.getName();

    /**
     * Each watched package has exactly one notification id that counts. Notifications from the
     * same package with any other id are ignored.
     */
    private static final HashMap<String, Integer> notificationIds = new HashMap<String, Integer>(){{
        put("com.strava", R.id.notification_id);
        put("com.wahoofitness.boltcompanion", 91846);
    }};

    /**
     * Any package outside the two handled ones maps to null, which makes handleNotification return
     * without acting.
     */
    private EmitterService.Target findSourceForPackage(String packageName){
        switch(packageName) {
            case "com.strava":
                return EmitterService.Target.STRAVA;
            case "com.wahoofitness.boltcompanion":
                return EmitterService.Target.ELEMNT;
            default:
                return null;
        }
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        super.onNotificationPosted(sbn);
        handleNotification(sbn, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        super.onNotificationRemoved(sbn);
        handleNotification(sbn, false);
    }

    private void handleNotification(StatusBarNotification sbn, boolean posted) {
        // Without a "token" entry in the private ACCOUNT preferences, no notification triggers
        // anything.
        if(!this.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).contains("token")){
            Log.w(logTag, "User not logged in.");
            return;
        }

        // Every map entry is checked against both package and id, and the break at the end of the
        // match leaves the loop. A single notification therefore yields at most one start or stop
        // request.
        for(Map.Entry<String, Integer> entry : notificationIds.entrySet()){
            if(entry.getKey().equals(sbn.getPackageName()) && entry.getValue().equals(sbn.getId())){
                EmitterService.Target source = findSourceForPackage(sbn.getPackageName());
                if(source == null)
                    return;

                Log.i(logTag, "Notification posted\n" +
                        "===================\n" +
                        "Package:" + sbn.getPackageName() + "\n" +
                        "ID: " + sbn.getId() + "\n" +
                        "Title: " + sbn.getNotification().tickerText + "\n" +
                        "Text: " + sbn.getNotification().extras.getString(Notification.EXTRA_TEXT, "") + "\n" +
                        "Key: " + sbn.getKey());

                // A missing text extra becomes "", so the equals comparisons below never receive
                // null.
                String text = sbn.getNotification().extras.getString(Notification.EXTRA_TEXT, "");
                switch(source){
                    case STRAVA:
                        if(posted)
                            requestAutoStart(EmitterService.Target.STRAVA);
                        else
                            requestAutoStop(EmitterService.Target.STRAVA);
                        break;
                    case ELEMNT:
                        Log.i(logTag, "Getting tracking text..");
                        String cachedTrackingString = null;

                        // The tracking string is looked up by name in the other package's
                        // resources on each notification. If that package or string is absent, the
                        // caught exception ends the ELEMNT case with no request.
                        try {
                            PackageManager pm = getPackageManager();
                            Resources wfcResources = pm.getResourcesForApplication("com.wahoofitness.boltcompanion");
                            int resid = wfcResources.getIdentifier("com.wahoofitness.boltcompanion:string/str_notif_tracking_workout", null, null);
                            cachedTrackingString = wfcResources.getString(resid);
                        } catch (PackageManager.NameNotFoundException | Resources.NotFoundException e) {
                            e.printStackTrace();
                            break;
                        }

                        Log.i(logTag, "Tracking text: '" + cachedTrackingString + "'");

                        // Only posted notifications act here, so removing an ELEMNT notification
                        // neither starts nor stops anything. A post whose text equals the tracking
                        // string requests a start, and a post with any other text requests a stop.
                        if(posted && !text.equals(cachedTrackingString))
                            requestAutoStop(EmitterService.Target.ELEMNT);
                        else if(posted && text.equals(cachedTrackingString))
                            requestAutoStart(EmitterService.Target.ELEMNT);

                        break;
                }
                break;
            }
        }
    }

    /**
     * A start is refused when auto start is off for this target, when the service is already
     * running, or when RideState still holds a ride.
     */
    private void requestAutoStart(EmitterService.Target source){
        if(!isAutoStartEnabled(source)) {
            Log.w(logTag, "Not starting using " + source + ", since auto start is not activated for it.");
            return;
        }

        //don't start if there is a ride already
        if(EmitterService.isRunning() || RideState.hasRide(this))
            Log.w(logTag, "Not responding to auto start request.");
        else
            startEmitter(source);
    }

    /**
     * A stop is sent only when auto start is on for the target, the service is running,
     * RideStorage says the ride was started by this same target, and the auto_stop preference is
     * true, which defaults to false.
     */
    private void requestAutoStop(EmitterService.Target source){
        if(!isAutoStartEnabled(source))
            return;

        //only stop a running ride that was started using the same source
        if(!EmitterService.isRunning() || RideStorage.getStartedUsing(this) != source) {
            return;
        }

        //check if auto stop is enabled
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "auto_stop", false)){
            return;
        }

        //lets stop
        Intent intent = new Intent(this, EmitterService.class);
        intent.setAction("STOP_EMITTER");
        startService(intent);
    }

    /**
     * An absent key counts as disabled. The final return false covers any Target value without a
     * case.
     */
    private boolean isAutoStartEnabled(EmitterService.Target source){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        switch(source){
            case STRAVA:
                return prefs.getBoolean(getString(R.string.key_auto_start_strava), false);
            case ELEMNT:
                return prefs.getBoolean(getString(R.string.key_auto_start_elemnt), false);
        }

        return false;
    }

    private void startEmitter(EmitterService.Target source){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // notify and lowEnergy take the values stored under the EmitterStarter keys first. Those
        // fall back to the general preferences, which fall back to the resource default or false.
        boolean defaultNotify = prefs.getBoolean(
                getString(R.string.key_notify_contacts),
                getResources().getBoolean(R.bool.preference_notify_contacts_default));

        boolean requestLowEnergy = prefs.getBoolean(getString(R.string.key_low_energy), false);

        boolean notify = prefs.getBoolean(EmitterStarter.notifyPrefKey, defaultNotify);
        boolean lowEnergy = prefs.getBoolean(EmitterStarter.lowEnergyPrefKey, requestLowEnergy);

        //SDK 23 additional permission check
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On API 23 and later, a single permission from EmitterStarter.getPermissions that is
            // not granted aborts the start, and only a log line records it.
            for (String perm : EmitterStarter.getPermissions(this)) {
                if (checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) {
                    Log.w(logTag, "Not starting service: permission " + perm + " is not granted.");
                    return;
                }
            }
        }

        //check gps
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        if(!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            Log.d(logTag, "Not starting emitter: gps disabled.");
            return;
        }

        //compare battery level to critical
        int criticalBatteryLevel = (int) Double.parseDouble(
                PreferenceManager.getDefaultSharedPreferences(this)
                        .getString(getString(R.string.key_critical_battery_level),
                                getString(R.string.preference_critical_battery_level_default)));

        // A start needs a battery level strictly above the critical level. With both at 15,
        // nothing starts.
        if(DeviceHelper.getBatteryLevel(this) <= criticalBatteryLevel){
            Log.d(logTag, "Not starting emitter: below critical level.");
            return;
        }

        Intent intent = new Intent(this, EmitterService.class);
        intent.setAction("START_EMITTER");

        Log.i(logTag, String.format("Requesting start, params={notify=%b, lowEnergy=%b}",
                notify, lowEnergy));

        intent.putExtra("notify", notify);
        intent.putExtra("lowEnergy", lowEnergy);
        // The Target enum goes in as a Serializable extra, recording which source requested the
        // automatic start.
        intent.putExtra("autoStarted", source);
        this.startService(intent);
    }
}
