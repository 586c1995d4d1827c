/*
 * Runs MainActivity with a signed-in user on the test server, a sticky battery broadcast and the
 * intro turned off, and checks how the Start button and the ride panel talk to EmitterService. The
 * service is built by Robolectric and bound through setComponentNameAndServiceForBindService, so
 * the activity and the test share one service object. Intents the panel starts do not run by
 * themselves: deliver reads each back, checks its action and feeds it to the service's
 * startCommand. Dialogs are answered through positive, and the main looper is idled after each
 * step so callbacks and server answers reach the views before they are read.
 */
package com.garvetec.beacon.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.garvetec.beacon.EmitterStarter;
import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.ride.RideState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** MainActivity's ride panel and its Start button (EmitterStarter). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Robolectric's application for the current test; granted permissions and started services are
     * recorded on its shadow.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null in tests that never build a ride, and open then binds an idle service instead.
     */
    private ServiceController<EmitterService> ride;
    /**
     * Kept for direct server calls on behalf of the signed-in user, such as creating contacts.
     */
    private String token;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        token = TestSupport.signIn(app);
        // A sticky ACTION_BATTERY_CHANGED with level 80 of scale 100, so code that reads the
        // battery gets 80 % instead of no intent at all.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        // Marks the intro as seen so MainActivity does not start it; the first test removes the
        // key to undo this.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("intro_later", false).commit();
    }

    @Test
    public void theFirstStartOpensTheIntroInItsFirstRunModeAndLaterStartsDoNot() {
        // With the key absent, the first open starts the intro and stores false, so the second
        // open starts nothing.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("intro_later").commit();
        open(true);
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(IntroActivity.class.getName(), intro.getComponent().getClassName());
        assertFalse(intro.hasExtra(IntroActivity.EXTRA_MOVE_BACK));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("intro_later", true));
        open(true);
        // getNextStartedActivity already consumed the first intent, so null here shows the second
        // open launched nothing new.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startAsksForTheLocationPermissionThenStartsTheRideWithTheStartPreferences() {
        // Notify is stored false and low energy true, the opposite of the defaults the assertions
        // below pass, so those assertions fail unless the extras come from these preferences.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(EmitterStarter.notifyPrefKey, false)
                .putBoolean(app.getString(R.string.key_notify_contacts), true)
                .putBoolean(app.getString(R.string.key_low_energy), true).commit();
        // The network provider is on so the location check passes and only the permission is
        // missing.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // open(false) leaves the location permission ungranted.
        MainActivity main = open(false);
        main.findViewById(R.id.start).performClick();
        // The first click only shows a dialog; nothing starts until its positive button.
        assertNull(shadowOf(app).getNextStartedService());
        positive();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, asked.requestedPermissions);

        // Granted on the shadow as well, because calling the result callback alone does not change
        // what a permission check reports.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(1, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("START_EMITTER", start.getAction());
        assertEquals(EmitterService.class.getName(), start.getComponent().getClassName());
        assertFalse(start.getBooleanExtra("notify", true));
        assertTrue(start.getBooleanExtra("lowEnergy", false));
    }

    @Test
    public void startChecksThatLocationIsOnAndGoesOnBackFromTheLocationSettings() {
        LocationManager locationManager = app.getSystemService(LocationManager.class);
        // Both providers are off, so Start leads to the location settings instead of the service.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        MainActivity main = open(true);
        main.findViewById(R.id.start).performClick();
        positive();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // Back with GPS alone (the settings set no result): the low-precision warning, whose Continue
        // starts the ride.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // receiveResult matches the pending request by the intent and calls onActivityResult,
        // which now finds GPS on.
        shadowOf(main).receiveResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), Activity.RESULT_CANCELED, null);
        positive();
        assertEquals("START_EMITTER", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void ridePanelFollowsTheRunningRideAndSendsItsActions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Created and started with START_EMITTER before the activity opens, so the panel must pick
        // up a ride that is already running.
        ride = Robolectric.buildService(EmitterService.class, new Intent(app, EmitterService.class)
                .setAction("START_EMITTER").putExtra("lowEnergy", true)).create().startCommand(0, 1);
        // The ride is recorded asynchronously; waitFor idles the main looper until RideState has
        // it.
        TestSupport.waitFor(() -> RideState.hasRide(app));
        MainActivity main = open(true);
        assertEquals(app.getString(R.string.main_ride_running), text(main, R.id.rideState));
        assertEquals(ride.get().getSession().getShareableLink(), text(main, R.id.rideLink));
        // Start stays disabled while a ride runs.
        assertFalse(main.findViewById(R.id.start).isEnabled());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.0);
        fix.setLongitude(6.0);
        fix.setTime(System.currentTimeMillis());
        // Both clocks are set to now so the fix carries current times.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // Advances the main looper clock by 3 s so delayed tasks posted up to then run before the
        // label is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(text(main, R.id.rideLocationTime).startsWith("Last location: "));

        // The click only sends an intent; deliver hands it to the service, and the panel changes
        // after the service acts on it.
        main.findViewById(R.id.pause).performClick();
        deliver("PAUSE_EMITTER");
        assertEquals(app.getString(R.string.main_ride_paused), text(main, R.id.rideState));
        assertEquals(app.getString(R.string.main_ride_resume), text(main, R.id.pause));
        main.findViewById(R.id.pause).performClick();
        deliver("RESUME_EMITTER");
        assertEquals(app.getString(R.string.main_ride_pause), text(main, R.id.pause));

        main.findViewById(R.id.stop).performClick();
        deliver("STOP_EMITTER");
        assertEquals(app.getString(R.string.main_ride_stopped), text(main, R.id.rideState));
        assertTrue(main.findViewById(R.id.start).isEnabled());
        // The service stops itself after STOP_EMITTER; waitFor idles until Robolectric records
        // that.
        TestSupport.waitFor(() -> shadowOf(ride.get()).isStoppedBySelf());
    }

    @Test
    public void lowEnergySwitchSendsTheModeAndFollowsTheRide() {
        ride = Robolectric.buildService(EmitterService.class, new Intent(app, EmitterService.class)
                .setAction("START_EMITTER").putExtra("lowEnergy", false)).create();
        MainActivity main = open(true);
        CompoundButton lowEnergy = main.findViewById(R.id.lowEnergy);
        // The switch stays disabled while no ride runs and becomes usable once startCommand begins
        // one.
        assertFalse(lowEnergy.isEnabled());
        ride.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lowEnergy.isEnabled());
        assertFalse(lowEnergy.isChecked());

        lowEnergy.performClick();
        deliver("SWITCH_TO_LOW_ENERGY_MODE");
        // The session itself changed, not only the switch.
        assertTrue(ride.get().getSession().isLowEnergy());
        // a switch made elsewhere (low battery) shows, and showing it sends nothing
        ride.withIntent(new Intent("SWITCH_TO_NORMAL_MODE")).startCommand(0, 3);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(lowEnergy.isChecked());
        // No started service means the panel only mirrored the change and sent nothing back.
        assertNull(shadowOf(app).getNextStartedService());

        main.findViewById(R.id.stop).performClick();
        deliver("STOP_EMITTER");
        assertFalse(lowEnergy.isEnabled());
        TestSupport.waitFor(() -> shadowOf(ride.get()).isStoppedBySelf());
    }

    @Test
    public void withSeveralContactsTheStartedRideOffersThemTheStartSms() throws Exception {
        // Two contacts with phone numbers are created on the server before the ride starts, so the
        // ride finds two when it looks them up.
        for (String name : new String[] {"Bob", "Carl"})
            TestSupport.call("POST", "api/shared-accounts/create", token, new org.json.JSONObject().put("name", name)
                    .put("phone_number", name.equals("Bob") ? "+33611111111" : "+33622222222").toString());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ride = Robolectric.buildService(EmitterService.class, new Intent(app, EmitterService.class)
                .setAction("START_EMITTER").putExtra("notify", true).putExtra("lowEnergy", true)).create();
        MainActivity main = open(true);
        ride.startCommand(0, 1);
        // The dialog appears only after the service's request to the server answers, hence the
        // wait.
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        android.widget.ListView contacts = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // One row per contact created above.
        assertEquals(2, contacts.getAdapter().getCount());
        assertEquals("Send the message to", shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getTitle());
        // The SMS notifier is still idle while the dialog is shown.
        assertTrue(ride.get().getSmsNotifier().isIdle());
        main.findViewById(R.id.stop).performClick();
        deliver("STOP_EMITTER");
        TestSupport.waitFor(() -> shadowOf(ride.get()).isStoppedBySelf());
    }

    /** Opens MainActivity signed in, bound to the ride's service (or to an idle one). */
    private MainActivity open(boolean permitted) {
        // Granted before the activity is built, so its start already sees the permission.
        if (permitted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EmitterService service = ride != null ? ride.get() : Robolectric.buildService(EmitterService.class).create().get();
        // The bind resolves to this service's binder, so the panel controls the same object the
        // test inspects.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EmitterService.class), service.onBind(null));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Idling lets the service connection and other posted start-up work run before the test
        // reads the views.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(app).clearStartedServices(); // the binding's intent
        return main;
    }

    /** Hands the action that the panel sent on to the service. */
    private void deliver(String action) {
        Intent sent = shadowOf(app).getNextStartedService();
        // The first queued intent must carry the expected action; a missing intent fails with a
        // NullPointerException.
        assertEquals(action, sent.getAction());
        // Every delivery uses startId 2.
        ride.withIntent(sent).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void positive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }
}
