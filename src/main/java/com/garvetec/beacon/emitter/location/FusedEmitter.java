/*
 * Sends ride location frames through the service's sender, fed by two sources: raw GPS updates
 * from the platform LocationManager and Google Play services fused updates as a fallback.
 * initialize registers GPS updates, starts fused updates and an NMEA listener, and scans any
 * stored sensors. A GPS fix stops the fused client, while a disabled provider or a zero in the
 * checked GGA field restarts it. Both sources write lastLocation, which a Timer started by
 * requestLocation reads at the configured interval. initialize uses the sensorHandler that onStart
 * creates, so onStart must run first when stored sensors exist.
 */
package com.garvetec.beacon.emitter.location;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.device.BeaconDevice;
import com.garvetec.beacon.device.scan.SensorScanner;
import com.garvetec.beacon.device.scan.sensor.Sensor;
import com.garvetec.beacon.emitter.EmitterService;

import io.sentry.Sentry;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FusedEmitter extends BaseEmitter implements android.location.LocationListener {

    private static final String TAG = FusedEmitter.class.getName();
    private FusedLocationProviderClient fusedClient;
    private Timer timer;
    private SensorScanner sensorHandler;

    private int skipCount = 0;
    /**
     * Milliseconds when initialize asked for updates, or -1 once the first fused result has logged
     * the fix time.
     */
    private long fixStartTime = -1;
    /**
     * Delivered on the service's main looper; each result replaces lastLocation with its most
     * recent location, the same field the GPS listener writes.
     */
    private LocationCallback locationUpdateCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            Log.d(TAG, "[FUSED] On location result");

            // Only the first fused result after initialize logs fix latency. For example, a start
            // at 10000 ms and a result at 12500 ms logs 2.50s, and later results skip this.
            if (fixStartTime != -1) {
                Log.d(TAG, String.format(Locale.US, "[FUSED] Location fix took %.2fs", (double) (System.currentTimeMillis() - fixStartTime) / 1000));
                fixStartTime = -1;
            }

            lastLocation = locationResult.getLastLocation();

            for (Location location : locationResult.getLocations()) {
                Log.d(TAG, "[FUSED] Location source: " + location.getProvider() + ", accuracy: " + location.getAccuracy() + "m");
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            Log.i(TAG, "[FUSED] On location availability, available: " + locationAvailability.isLocationAvailable());
        }
    };
    private GpsStatus.NmeaListener nmeaListener = (timestamp, nmea) -> onNmeaSentence(timestamp, nmea);

    public FusedEmitter(EmitterService service) {
        super(service);
    }

    private void onNmeaSentence(long timestamp, String nmea) {
        // Only $GPGGA sentences that split into exactly 15 comma-separated tokens are checked;
        // anything else is ignored.
        if (!nmea.startsWith("$GPGGA")) {
            return;
        }

        String[] nmeaTokens = nmea.split(",");
        if (nmeaTokens.length != 15) {
            return;
        }

        // Fall back to fused updates when field 6 of the GGA sentence is 0.
        int numSats = Integer.parseInt(nmeaTokens[6]);
        Log.d(TAG, "Satellite Count: " + numSats);
        if (numSats == 0) {
            // Repeated zero readings do not stack requests, because startFusedUpdates returns
            // early while a client exists.
            startFusedUpdates();
        }
    }

    @Override
    public void onStart(boolean resume) {
        super.onStart(resume);
        skipCount = 0;

        // The listener only copies readings onto sensors already in the list, matched by equals,
        // and notifies the service it has resumed. Devices that are found but not in the list are
        // ignored.
        sensorHandler = new SensorScanner(service, new SensorScanner.SensorListener() {
            @Override
            public void onDeviceFound(BeaconDevice device) {
            }

            @Override
            public void onDeviceUpdated(BeaconDevice device) {
                for (BeaconDevice listDevice : sensors) {
                    if (device.equals(listDevice)) {
                        listDevice.setReading(device.getReading());
                        service.notifyResumed();
                        break;
                    }
                }
            }
        }, false);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void initialize() {
        super.initialize();
        Log.i(TAG, "Requesting location updates..");

        fixStartTime = System.currentTimeMillis();
        // Zero minimum time and distance, delivered to this object's listener methods on the main
        // looper. Fused updates run alongside until the first GPS fix stops them.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this, Looper.getMainLooper());
        startFusedUpdates();

        locationManager.addNmeaListener(nmeaListener);
        // Replaces the base-class list with the stored sensors, which both the scan and the timer
        // read.
        sensors = DeviceHelper.getSensors(service);
        service.notifyPaused();

        if (sensors != null && sensors.size() > 0) {
            Log.i(TAG, "Starting scan..");
            sensorHandler.startScan(sensors);
        }
    }

    /**
     * fusedClient doubles as the active flag: non-null means updates are running, so this is
     * idempotent, and stopFusedUpdates nulls it to allow a restart. It asks for high-accuracy
     * updates every second with at most one second of batching.
     */
    @SuppressLint("MissingPermission")
    private void startFusedUpdates() {
        if (fusedClient != null) {
            return;
        }
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setInterval(1000L);
        locationRequest.setFastestInterval(1000L);
        locationRequest.setMaxWaitTime(1000L);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        fusedClient = LocationServices.getFusedLocationProviderClient(service);
        fusedClient.requestLocationUpdates(locationRequest, locationUpdateCallback, service.getMainLooper());
    }

    private void stopFusedUpdates() {
        if (fusedClient == null) {
            return;
        }

        fusedClient.removeLocationUpdates(locationUpdateCallback);
        fusedClient = null;
    }

    @Override
    public void requestLocation() {
        // The preference holds seconds as a string and may be fractional. For example, "2.5"
        // becomes 2500 ms, truncated to an int period for the timer.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
        String freqKey = service.getString(R.string.key_update_frequency);
        String freqDefaultValue = service.getString(R.string.preference_update_frequency_default);
        Float updateFrequencySeconds = Float.valueOf(settings.getString(freqKey, freqDefaultValue));
        float updateFrequency = updateFrequencySeconds * 1000;

        // The timer thread fires at once with no initial delay, and keeps returning early until
        // either source sets lastLocation.
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (lastLocation == null) {
                    Log.i(TAG, "Waiting for location..");
                    return;
                }

                if (skipCount < 0) {
                    skipCount++;
                    Log.i(TAG, String.format("Skipping location update %d out of %d", skipCount, 0));
                    return;
                }

                int heartrate = 0;
                int cadence = 0;
                for (BeaconDevice sensor : sensors) {
                    if (sensor.getSensorType() == Sensor.Type.HEARTH_RATE) {
                        heartrate = sensor.getReading() == null ? 0 : sensor.getReading();
                    } else if (sensor.getSensorType() == Sensor.Type.CADENCE) {
                        cadence = sensor.getReading() == null ? 0 : sensor.getReading();
                    }
                }

                // Sends the newest fix from either source with the ride id, session start and
                // battery level; the other numeric fields are sent as 0.
                service.getSender().sendLocation(
                        service.getSession().getRideId(),
                        lastLocation,
                        service.getSession().getStarted(), 0,
                        DeviceHelper.getBatteryLevel(service),
                        0,
                        0,
                        0);
            }
        }, 0, (int) updateFrequency);
    }

    @Override
    public void cleanup(boolean paused) {
        super.cleanup(paused);

        // Nulling locationManager after removing both listeners lets a second cleanup skip those
        // calls.
        stopFusedUpdates();

        if (locationManager != null) {
            Log.i(TAG, "Stopping location updates..");
            locationManager.removeNmeaListener(nmeaListener);
            locationManager.removeUpdates(this);
            locationManager = null;
        }

        if (timer != null) {
            try {
                // cancel stops future ticks but lets a run already in progress finish; purge then
                // drops cancelled tasks from the queue.
                timer.cancel();
                timer.purge();
            } catch (Exception e) {
                Log.w(TAG, "Timer already stopped.");
                Sentry.capture(e);
            }
            Log.i(TAG, "Stopped timer.");
        }

        if (sensorHandler != null) {
            Log.i(TAG, "Stopping the bluetooth handler");
            sensorHandler.stopScan();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "[GPS] On location changed");
        // A GPS fix takes priority: it replaces lastLocation and shuts down the fused client,
        // which stays off until a disabled provider or a zero GGA reading restarts it.
        this.lastLocation = location;
        stopFusedUpdates();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        Log.i(TAG, "Provider " + provider + " enabled");
    }

    @Override
    public void onProviderDisabled(String provider) {
        Log.i(TAG, "Provider " + provider + " disabled");
        // Losing a provider restarts fused updates so the timer keeps getting fixes.
        startFusedUpdates();
    }
}
