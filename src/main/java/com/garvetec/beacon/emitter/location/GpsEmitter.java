/*
 * Sends location frames in low-energy bursts. requestLocation turns on GPS, the first fix of a
 * burst schedules sendFrame three seconds later while later fixes refine lastLocation, and
 * sendFrame sends the newest fix. If the burst finished within the low-energy interval, GPS is
 * switched off and requestRunnable turns it back on after the remaining time. Otherwise GPS stays
 * on and timing restarts from now. All delayed work goes through one Handler, which cleanup
 * clears.
 */
package com.garvetec.beacon.emitter.location;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.emitter.EmitterService;

public class GpsEmitter extends BaseEmitter implements android.location.LocationListener {

    private static final String TAG = GpsEmitter.class.getName();

    private Handler handler = new Handler();
    /**
     * Start of the current burst in milliseconds; sendFrame measures both the fix time and the
     * remaining delay from it.
     */
    private long lastRequestTime;
    /**
     * Set by the first fix of a burst and cleared in sendFrame (or in cleanup, which drops the
     * pending send), so at most one delayed send is pending at a time.
     */
    private boolean waitingForDelay = false;
    /**
     * Turns GPS back on after the off period, and does nothing if cleanup has already nulled
     * locationManager.
     */
    private Runnable requestRunnable = new Runnable() {
        @Override
        @SuppressLint("MissingPermission")
        public void run() {
            if (locationManager == null) {
                return;
            }
            Log.i(TAG, "Requesting location update..");
            lastRequestTime = System.currentTimeMillis();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, GpsEmitter.this);

        }
    };

    public GpsEmitter(EmitterService service) {
        super(service);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void requestLocation() {
        Log.i(TAG, "Requesting location update..");
        lastRequestTime = System.currentTimeMillis();
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, GpsEmitter.this);
    }

    @Override
    public void cleanup(boolean paused) {
        super.cleanup(paused);
        if (locationManager != null) {
            Log.i(TAG, "Stopping location updates..");
            locationManager.removeUpdates(this);
            locationManager = null;
        }
        handler.removeCallbacksAndMessages(null);
        waitingForDelay = false;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;

        // Later fixes inside the three-second window only refresh lastLocation, so the frame
        // carries the newest fix of the burst.
        if (waitingForDelay) {
            return;
        }
        waitingForDelay = true;

        final int delayInSeconds = 3;
        Log.i(TAG, String.format("Waiting %d seconds before using location..", delayInSeconds));

        handler.postDelayed(this::sendFrame, delayInSeconds * 1000);
    }

    private void sendFrame() {
        // BaseEmitter.reset clears lastLocation without touching the handler, so a send already
        // queued can find null here.
        if (lastLocation == null) {
            Log.w(TAG, "Last location was set to null, but handler has not been properly cleaned" +
                    " up.");
            return;
        }

        long fixTimeInSeconds = (System.currentTimeMillis() - lastRequestTime) / 1000;
        Log.i(TAG, String.format("Sending frame, gps fix took %d seconds", fixTimeInSeconds));
        // This span runs from the request to now and includes the three-second wait.
        long runtimeMs = System.currentTimeMillis() - lastRequestTime;

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
        String freqKey = service.getString(R.string.key_update_frequency_low_energy);
        String freqDefaultValue = service.getString(R.string
                    .preference_update_frequency_low_energy_default);
        // The low-energy interval is stored as a string of seconds.
        Float updateFrequencySeconds = Float.valueOf(settings.getString(freqKey, freqDefaultValue));
        float updateFrequency = updateFrequencySeconds * 1000;

        service.getSender().sendLocation(
                    service.getSession().getRideId(),
                    lastLocation,
                    service.getSession().getStarted(), 0,
                    DeviceHelper.getBatteryLevel(service),
                    0,
                    0,
                    0);

        // Cleared before the branch so the next fix starts a new delay whether GPS stays on or is
        // switched off.
        waitingForDelay = false;
        // For example, with a 60 s interval, a send 8000 ms after the request schedules the next
        // request in 52.0 seconds. A send after 65000 ms instead keeps GPS on and resets
        // lastRequestTime.
        if (runtimeMs > updateFrequency) {
            Log.i(TAG, "GPS Fix took too long, not shutting down gps and waiting for next update" +
                    ".");
            lastRequestTime = System.currentTimeMillis();
            return;
        }

        float newDelay = updateFrequency - runtimeMs;
        Log.i(TAG, String.format("Next location will be requested in %.1f seconds", newDelay / 1000));

        if (locationManager != null) {
            // GPS stays off until requestRunnable registers it again after newDelay.
            locationManager.removeUpdates(this);
        }

        handler.postDelayed(requestRunnable, (long) newDelay);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }
}
