/*
 * Drives a real EmitterService under Robolectric to check how a ride moves between normal and
 * low-energy location modes, and how battery broadcasts change that mode. setUp starts the test
 * server, signs in, clears the service's static running flag, grants fine location, enables the
 * GPS provider and posts a full battery, so each test begins in normal mode. startRide creates the
 * service with a start intent and waits until RideState reports a ride, so every later step acts
 * on a started ride. The tests then send mode-switching intents or sticky battery broadcasts and
 * inspect service.locator, RideStorage, the shadow location listeners and posted notifications.
 */
package com.garvetec.beacon.emitter;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.garvetec.beacon.R;
import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.emitter.location.FusedEmitter;
import com.garvetec.beacon.emitter.location.GpsEmitter;
import com.garvetec.beacon.emitter.ride.RideState;
import com.garvetec.beacon.emitter.ride.RideStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The ride's power modes: switching to and from low-energy mode, low and critical battery. */
@RunWith(RobolectricTestRunner.class)
public class PowerModesTest {

    private Application app;
    private String token;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        TestSupport.server();
        app = RuntimeEnvironment.getApplication();
        token = TestSupport.signIn(app);
        // The flag is static, so it is cleared before each test starts a ride.
        EmitterService.running = false;
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        battery(100);
    }

    /**
     * Sends a sticky ACTION_BATTERY_CHANGED with EXTRA_SCALE 100, so level reads as a percentage
     * (15 means 15 %). It then idles the main looper so receivers registered by the service handle
     * the broadcast before the caller asserts.
     */
    static void battery(int level) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private EmitterService startRide() {
        Intent start = new Intent(app, EmitterService.class).setAction("START_EMITTER").putExtra("notify", false);
        // startCommand(0, 1) delivers the intent as start id 1, and the tests' later
        // onStartCommand calls use ids 2, 3 and so on.
        EmitterService service = Robolectric.buildService(EmitterService.class, start).create().startCommand(0, 1).get();
        // Polls RideState instead of returning right after onStartCommand, because the ride may
        // not be stored by the time the command returns.
        TestSupport.waitFor(() -> RideState.hasRide(app));
        return service;
    }

    @Test
    public void switchesLocatorToLowEnergyAndBackWithTheLowEnergyFrequency() {
        // The interval is stored as a string of seconds, and the 3 s, 55 s and 10 s idles below
        // are measured against this 60.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("update_frequency_low_energy", "60").commit();
        EmitterService service = startRide();
        assertTrue(service.locator instanceof FusedEmitter);

        service.onStartCommand(new Intent("SWITCH_TO_LOW_ENERGY_MODE"), 0, 2);
        GpsEmitter gps = (GpsEmitter) service.locator;
        assertTrue(RideStorage.isLowEnergy(app));
        // the fused locator was cleaned up: only the GPS emitter listens
        assertEquals(Collections.singletonList(gps), locations.getLocationUpdateListeners());
        // A second switch while already in low-energy mode must keep the same GpsEmitter instance
        // rather than build a new one.
        service.onStartCommand(new Intent("SWITCH_TO_LOW_ENERGY_MODE"), 0, 3);
        assertSame(gps, service.locator);

        // a fix is used 3 s later, then GPS sleeps until the 60 s low-energy interval is due
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.19);
        fix.setLongitude(5.72);
        fix.setTime(System.currentTimeMillis());
        locations.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // At t = 58 s the 60 s interval is not yet due, so no listener may be registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(55));
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
        // At t = 68 s the interval has passed, and the same GpsEmitter is registered again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(Collections.singletonList(gps), locations.getLocationUpdateListeners());

        service.onStartCommand(new Intent("SWITCH_TO_NORMAL_MODE"), 0, 4);
        assertTrue(service.locator instanceof FusedEmitter);
        assertFalse(RideStorage.isLowEnergy(app));
        // Filtered to the GPS provider, only the new FusedEmitter listens, so the GpsEmitter is no
        // longer registered there.
        assertEquals(Collections.singletonList(service.locator), locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
        assertEquals(2, locations.getLocationUpdateListeners().size()); // and the fused updates, until a GPS fix
    }

    @Test
    public void lowBatterySwitchesToLowEnergyAndCriticalBatteryStopsTheRide() throws Exception {
        EmitterService service = startRide();
        long rideId = RideStorage.getRideId(app);
        assertTrue(service.locator instanceof FusedEmitter);

        battery(15); // below the default low level, 20
        GpsEmitter gps = (GpsEmitter) service.locator;
        assertTrue(RideStorage.isLowEnergy(app));
        assertTrue(service.isLowBattery());
        // A further drop while already in low-energy mode must not replace the locator.
        battery(12);
        assertSame(gps, service.locator);

        battery(4); // below the default critical level, 5
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 2 carries the critical-stop text, formatted with the level 4.
        assertEquals(app.getString(R.string.emitter_notification_stopped_critical_text, 4),
                shadowOf(manager).getNotification(2).extras.getString(Notification.EXTRA_TEXT));
        // Critical battery is handled by starting a STOP_EMITTER intent. Robolectric only records
        // started services, so the test delivers it by hand with start id 5.
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("STOP_EMITTER", stop.getAction());
        service.onStartCommand(stop, 0, 5);
        assertFalse(EmitterService.isRunning());
        assertFalse(RideState.hasRide(app));
        // Waits until getSession returns null before asking the server about the stopped ride.
        TestSupport.waitFor(() -> service.getSession() == null);
        // the server was told that no battery was left (a second stop only reads the flag)
        assertTrue(TestSupport.call("GET", "api/rides/" + rideId + "/stop", token, null).getBoolean("no_battery_left"));
    }
}
