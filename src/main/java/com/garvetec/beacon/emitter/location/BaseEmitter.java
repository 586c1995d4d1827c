/*
 * Holds the state shared by location emitters: the last known fix, the list of sensors, a partial
 * wake lock and a running flag. A service calls initialize to get the location manager and acquire
 * the wake lock, then start, which sets running and hands off to the subclass's requestLocation.
 * cleanup releases the wake lock and clears running so a later start can request location again.
 */
package com.garvetec.beacon.emitter.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.PowerManager;
import android.util.Log;

import com.garvetec.beacon.device.BeaconDevice;
import com.garvetec.beacon.emitter.EmitterService;

import io.sentry.Sentry;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class BaseEmitter {
    private static final String TAG = BaseEmitter.class.getName();
    /**
     * Maps each Mode to a fixed integer: NORMAL to 0 and LOW_ENERGY to 1.
     */
    public static final HashMap<Mode, Integer> modeValues = new HashMap<Mode, Integer>() {{
        put(Mode.NORMAL, 0);
        put(Mode.LOW_ENERGY, 1);
    }};

    private PowerManager.WakeLock wakeLock;
    protected boolean running = false;
    protected LocationManager locationManager;
    protected Location lastLocation;
    protected EmitterService service;
    protected ArrayList<BeaconDevice> sensors = new ArrayList<>();


    public enum Mode {
        NORMAL, LOW_ENERGY
    }

    public BaseEmitter(EmitterService service) {
        this.service = service;
    }

    public void onStart(boolean resume) {
        Log.i(TAG, String.format("onStart called, resumeFromShared=%b", resume));
    }

    /**
     * Guarded by running, so repeated calls request location only once until cleanup clears the
     * flag.
     */
    public void start() {
        if (running) {
            return;
        }
        running = true;
        requestLocation();
    }

    /**
     * Leaves running and the wake lock untouched, so only the fix and sensor list are cleared
     * while any subclass scheduling keeps going.
     */
    public void reset() {
        lastLocation = null;
        sensors.clear();
        service.notifyUpdated();
        service.notifyPaused();
    }

    public void initialize() {
        locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);

        PowerManager powerManager = (PowerManager) service.getSystemService(Context
                .POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
        // Not reference counted, so one release call frees the lock no matter how many acquire
        // calls came before it.
        wakeLock.setReferenceCounted(false);

        Log.i(TAG, "Starting wakelock");
        wakeLock.acquire();
    }

    public void cleanup(boolean paused) {
        if (wakeLock != null && wakeLock.isHeld()) {
            Log.i(TAG, "Releasing wakelock..");
            try {
                wakeLock.release();
                Log.i(TAG, "Wakelock successfully released.");
            } catch (RuntimeException e) {
                Log.e(TAG, "Could not release wakelock.");
                Sentry.capture(e);
            }
            wakeLock = null;
        }

        this.running = false;
        Log.i(TAG, "Cleanup successful.");
    }

    protected abstract void requestLocation();

    public Location getLastLocation() {
        return lastLocation;
    }

    public ArrayList<BeaconDevice> getSensors() {
        return sensors;
    }
}
