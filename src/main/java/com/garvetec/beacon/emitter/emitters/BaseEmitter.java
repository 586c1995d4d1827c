package com.garvetec.beacon.emitter.emitters;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.util.Message;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

/**
 * Abstract class meant to be used to build Emitters.
 */
public abstract class BaseEmitter {
    /**
     * Tag used for every log line of this class.
     */
    private static String TAG = BaseEmitter.class.getName();

    /**
     * Callbacks an emitter uses to report ride progress to its owner.
     */
    public interface EmitterListener {
        void onRideStarted(long id, long started, String shareableLink, String smsToken, String smsNumber);

        void onStartFailed();

        void onStopped(List<Recipient> recipients);

        void onLocationAdded(LatLng latLng);

        void onMessageReceived(Message message);
    }

    /**
     * Contact tied to a ride. notify is only set when the server sends a non-null value for that
     * contact, and stays null otherwise.
     */
    public static class Recipient implements Serializable {
        public String name;
        public String number;
        public String notify;

        Recipient(String name, String number) {
            this.name = name;
            this.number = number;
        }
    }

    protected final EmitterListener listener;
    protected final EmitterService service;
    /**
     * Stay at 0.0 until a start response supplies the ride's location.
     */
    protected double latitude = 0.0, longitude = 0.0;
    /**
     * Null until a start response has been handled.
     */
    protected List<Recipient> recipients = null;
    private long lastUpdateTime = 0;

    public BaseEmitter(EmitterService service, EmitterListener listener) {
        this.service = service;
        this.listener = listener;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public List<Recipient> getRecipients() {
        return recipients;
    }

    /**
     * Builds one comma-separated frame of twelve fields in a fixed order. The receiver presumably
     * splits on commas, so Locale.US keeps '.' as the decimal separator. A null location yields an
     * empty string. Speed is truncated, not rounded: 2.9 m/s × 3.6 = 10.44, which is sent as 10.
     */
    protected String buildPayload(Location location, long startTime, int bearing,
                                  int batteryPercentage, int totalSeconds, int signalStrength, double totalKilometers) {
        if (location == null) return "";

        String payload = "";
        payload += String.format(Locale.US, "%.6f", location.getLatitude()) + ",";
        payload += String.format(Locale.US, "%.6f", location.getLongitude()) + ",";
        payload += String.format(Locale.US, "%.3f", location.getAltitude()) + ",";
        payload += String.valueOf(bearing) + ",";
        // Speed in kilometers per hour.
        payload += String.valueOf((int) (location.getSpeed() * 3.6)) + ",";
        // The fix time is in milliseconds and startTime is in seconds, so it is divided first. A
        // fix at 125400 ms with startTime 5 gives 120.
        payload += String.valueOf(location.getTime() / 1000 - startTime) + ",";
        // Same offset measured at send time. It exceeds the previous field by the age of the fix.
        payload += String.valueOf(System.currentTimeMillis() / 1000 - startTime) + ",";
        payload += String.format(Locale.US, "%.2f", location.getAccuracy()) + ",";
        payload += String.valueOf(batteryPercentage) + ",";
        payload += String.valueOf(totalSeconds) + ",";
        payload += String.valueOf(signalStrength) + ",";
        payload += String.format(Locale.US, "%.2f", totalKilometers);

        Log.d(TAG, "Payload: " + payload);
        return payload;
    }

    /**
     * Stores wall-clock milliseconds. ApiEmitter calls it whenever a location post gets a
     * response.
     */
    protected void recordUpdateTime() {
        lastUpdateTime = System.currentTimeMillis();
    }

    /**
     * Starts the ride.
     *
     * @param startTime time in seconds at which the ride started, according to the sender.
     * @param notify    whether or not to notify the contacts that the emitter is starting.
     */
    public abstract void start(long startTime, boolean notify);


    /**
     * Pauses the tracking.
     *
     * @param rideId the id of the ride to pause.
     */
    public abstract void pause(long rideId);

    /**
     * Stops the emitter.
     *
     * @param rideId          the id of the ride to stop.
     * @param noBatteryLeft   whether or not the user stopped the ride because of lack of battery.
     * @param sendStopRequest whether or not the stop request should be sent.
     */
    public abstract void stop(long rideId, boolean noBatteryLeft, boolean sendStopRequest);

    /**
     * Sends a location frame so that the ride stays updated.
     *
     * @param rideId            the id of the ride.
     * @param location          the location information.
     * @param startTime         time in seconds at which the ride started, according to the sender.
     * @param bearing           direction reported for the frame.
     * @param batteryPercentage current battery percentage.
     * @param totalSeconds      time in seconds that this ride has been running for.
     * @param signalStrength    signal level.
     * @param distanceKms       total distance in kilometers that the user has covered since the ride started.
     */
    public abstract void sendLocation(long rideId, Location location, long startTime, int bearing,
                                      int batteryPercentage, int totalSeconds, int signalStrength, double distanceKms);

    /**
     * Acknowledges the server that a message has been received.
     *
     * @param messageId the id of the message that was received.
     */
    public abstract void acknowledge(long messageId);
}
