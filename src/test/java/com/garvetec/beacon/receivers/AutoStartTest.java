/*
 * Tests NotificationListenerService and BootReceiver, which start, stop and resume EmitterService
 * rides from other apps' notifications and from boot. setUp signs in, clears EmitterService's
 * static running flag by reflection, grants location, enables GPS, posts 80 % battery and creates
 * the listener service. Each test posts or removes StatusBarNotification objects built by
 * notification, then reads the intents started in response through nextService. When a real ride
 * is needed, ride runs the service with that intent until a ride is stored. An auto start is
 * refused unless sign-in, its setting, permission, GPS, battery and an empty ride store all allow
 * it.
 */
package com.garvetec.beacon.receivers;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.service.notification.StatusBarNotification;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.location.GpsEmitter;
import com.garvetec.beacon.emitter.ride.RideState;
import com.garvetec.beacon.emitter.ride.RideStorage;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Automation: rides started and stopped by Strava's and Wahoo ELEMNT's notifications, and a stored
 * ride resumed after a reboot.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {

    /**
     * Package names of the two apps whose notifications the listener reacts to.
     */
    private static final String STRAVA = "com.strava", ELEMNT = "com.wahoofitness.boltcompanion";
    private static final int ELEMNT_ID = 91846;

    private Application app;
    private String token;
    private SharedPreferences prefs;
    private ShadowLocationManager locations;
    private NotificationListenerService listener;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        token = TestSupport.signIn(app);
        setRunning(false);
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        battery(80);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        listener = Robolectric.buildService(NotificationListenerService.class).create().get();
    }

    /**
     * running is not visible from this package, so it is set by reflection, with a null target
     * because the field is static.
     */
    private static void setRunning(boolean running) throws Exception {
        Field field = EmitterService.class.getDeclaredField("running");
        field.setAccessible(true);
        field.setBoolean(null, running);
    }

    /**
     * Sticky battery broadcast with scale 100, idled through so registered receivers see the level
     * at once.
     */
    private void battery(int level) {
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a notification whose only content is EXTRA_TEXT, posted under pkg as both package and
     * op package, with the given id and no tag.
     */
    private static StatusBarNotification notification(String pkg, int id, String text) {
        Notification notification = new Notification();
        notification.extras.putString(Notification.EXTRA_TEXT, text);
        return new StatusBarNotification(pkg, pkg, id, null, 0, 0, 0, notification, Process.myUserHandle(), 0);
    }

    /**
     * Robolectric records started services without running them. Each call takes the next one from
     * that queue, or returns null when none was started.
     */
    private Intent nextService() {
        return shadowOf(app).getNextStartedService();
    }

    /** Runs the service with the given start intent until the server has started the ride. */
    private EmitterService ride(Intent start) {
        EmitterService service = Robolectric.buildService(EmitterService.class, start).create().startCommand(0, 1).get();
        TestSupport.waitFor(() -> RideState.hasRide(app));
        return service;
    }

    @Test
    public void stravaStartsAndStopsARideWithTheStartKeysWinningOverTheSettings() throws Exception {
        // default_* are the settings and start_* the values for the next start. The start keys
        // here ask for notify false and low energy true, the opposite of the settings.
        prefs.edit().putBoolean("auto_start_strava", true)
                .putBoolean("default_notify_contacts", true).putBoolean("default_low_energy", false)
                .putBoolean("start_notify_contacts", false).putBoolean("start_low_energy", true).commit();
        // Strava's notification id is this app's R.id.notification_id, as the code has it
        StatusBarNotification strava = notification(STRAVA, R.id.notification_id, "");

        listener.onNotificationPosted(strava);
        Intent start = nextService();
        assertEquals("START_EMITTER", start.getAction());
        assertFalse(start.getBooleanExtra("notify", true));
        assertTrue(start.getBooleanExtra("lowEnergy", false));
        assertEquals(EmitterService.Target.STRAVA, start.getSerializableExtra("autoStarted"));
        // The stored ride records STRAVA as the target that started it.
        EmitterService service = ride(start);
        assertEquals(EmitterService.Target.STRAVA, RideStorage.getStartedUsing(app));
        long rideId = RideStorage.getRideId(app);

        listener.onNotificationPosted(strava); // a ride runs already
        assertNull(nextService());
        listener.onNotificationRemoved(strava); // auto stop is off
        assertNull(nextService());

        prefs.edit().putBoolean("auto_stop", true).commit();
        listener.onNotificationRemoved(strava);
        Intent stop = nextService();
        assertEquals("STOP_EMITTER", stop.getAction());
        // The recorded stop intent is delivered by hand with start id 2.
        service.onStartCommand(stop, 0, 2);
        TestSupport.waitFor(() -> service.getSession() == null);
        // The first ride in the server's list must be the one just stopped, checked by its id.
        JSONObject ride = TestSupport.call("GET", "api/rides", token, null).getJSONArray("data").getJSONObject(0);
        assertEquals(rideId, ride.getLong("id"));
        assertEquals("STOPPED", ride.getString("status"));
        // at the ride's end the settings' values are saved under the start keys
        assertTrue(prefs.getBoolean("start_notify_contacts", false));
        assertFalse(prefs.getBoolean("start_low_energy", true));
    }

    @Test
    public void elemntStartsOnTheCompanionAppsTrackingTextAndStopsOnAnother() throws Exception {
        prefs.edit().putBoolean("auto_start_elemnt", true).putBoolean("auto_start_strava", true)
                .putBoolean("auto_stop", true).commit();
        StatusBarNotification tracking = notification(ELEMNT, ELEMNT_ID, "Tracking workout");

        listener.onNotificationPosted(tracking); // no companion app: its text can't be read
        assertNull(nextService());

        // Installs a companion package so the listener can look up its string resource.
        PackageInfo companion = new PackageInfo();
        companion.packageName = ELEMNT;
        companion.applicationInfo = new ApplicationInfo();
        companion.applicationInfo.packageName = ELEMNT;
        shadowOf(app.getPackageManager()).installPackage(companion);
        // Maps the package to a Resources stub that resolves one string name to an id and returns
        // the tracking text for that id. Any other id throws NotFoundException, like a missing
        // resource.
        ShadowPackageManager.resources.put(ELEMNT, new Resources(app.getAssets(), null, null) {
            @Override
            public int getIdentifier(String name, String defType, String defPackage) {
                return name.equals(ELEMNT + ":string/str_notif_tracking_workout") ? 0x7f0e0001 : 0;
            }

            @Override
            public String getString(int id) {
                if (id != 0x7f0e0001) throw new NotFoundException();
                return "Tracking workout";
            }
        });

        // With the companion installed, the text matches its tracking string and the start is
        // tagged ELEMNT.
        listener.onNotificationPosted(tracking);
        Intent start = nextService();
        assertEquals(EmitterService.Target.ELEMNT, start.getSerializableExtra("autoStarted"));
        ride(start);

        listener.onNotificationRemoved(notification(STRAVA, R.id.notification_id, "")); // not Strava's ride
        assertNull(nextService());
        listener.onNotificationRemoved(tracking); // ELEMNT's removals don't count
        assertNull(nextService());
        // A posted notification with text other than the tracking string stops the ride, since
        // auto_stop is on.
        listener.onNotificationPosted(notification(ELEMNT, ELEMNT_ID, "Workout saved"));
        assertEquals("STOP_EMITTER", nextService().getAction());
    }

    @Test
    public void autoStartNeedsSignInItsSettingPermissionGpsBatteryAndNoStoredRide() throws Exception {
        prefs.edit().putBoolean("auto_start_strava", true).commit();
        StatusBarNotification strava = notification(STRAVA, R.id.notification_id, "");

        // An id other than R.id.notification_id is not the ride notification, so nothing starts.
        listener.onNotificationPosted(notification(STRAVA, R.id.notification_id + 1, ""));
        assertNull(nextService());

        // Each block below turns off one condition, checks that nothing starts, then restores the
        // condition.
        prefs.edit().putBoolean("auto_start_strava", false).commit();
        listener.onNotificationPosted(strava);
        assertNull(nextService());
        prefs.edit().putBoolean("auto_start_strava", true).commit();

        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        listener.onNotificationPosted(strava);
        assertNull(nextService());
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        listener.onNotificationPosted(strava);
        assertNull(nextService());
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        battery(5); // at the default critical level
        listener.onNotificationPosted(strava);
        assertNull(nextService());
        // 6 is above the critical level, so battery no longer blocks.
        battery(6);

        // A ride_id stored in the RIDE preferences counts as a ride in progress.
        app.getSharedPreferences("RIDE", Context.MODE_PRIVATE).edit().putLong("ride_id", 7).commit();
        listener.onNotificationPosted(strava);
        assertNull(nextService());
        app.getSharedPreferences("RIDE", Context.MODE_PRIVATE).edit().clear().commit();

        // Removing the ACCOUNT token signs the user out; the same token is put back afterwards.
        app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).edit().remove("token").commit();
        listener.onNotificationPosted(strava);
        assertNull(nextService());
        app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).edit().putString("token", token).commit();

        // With every condition met, the same notification now starts the emitter.
        listener.onNotificationPosted(strava);
        assertEquals("START_EMITTER", nextService().getAction());
    }

    @Test
    public void bootResumesTheStoredRide() throws Exception {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNull(nextService()); // nothing stored

        // Starts a ride in low-energy mode so the resume can be checked for restoring that mode.
        ride(new Intent(app, EmitterService.class).setAction("START_EMITTER")
                .putExtra("notify", false).putExtra("lowEnergy", true));
        long rideId = RideStorage.getRideId(app);
        setRunning(false); // the phone restarts

        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A ride is stored, so boot shows the resumed toast and starts RESUME_FROM_SHARED.
        assertEquals(app.getString(R.string.ride_resumed), ShadowToast.getTextOfLatestToast());
        Intent resume = nextService();
        assertEquals("RESUME_FROM_SHARED", resume.getAction());
        // Counted before the resumed service starts, so its new listener is found at index
        // listening.
        int listening = locations.getLocationUpdateListeners().size();
        EmitterService service = Robolectric.buildService(EmitterService.class, resume).create().startCommand(0, 1).get();
        assertTrue(EmitterService.isRunning());
        // The resumed session carries the stored ride id rather than a new one.
        assertEquals(rideId, service.getSession().getRideId());
        List<?> listeners = locations.getLocationUpdateListeners();
        assertEquals(listening + 1, listeners.size());
        assertTrue(listeners.get(listening) instanceof GpsEmitter); // the stored low-energy mode
        // Idles pending work so that any ride the resume created would reach the server before the
        // count is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, TestSupport.call("GET", "api/rides", token, null).getInt("total")); // no new ride
    }
}
