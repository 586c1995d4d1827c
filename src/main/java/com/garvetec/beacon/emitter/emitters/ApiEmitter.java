/*
 * Talks to the ride API over HTTP through a single Volley queue and turns each JSON or text reply
 * into calls on the emitter listener. start asks for a new ride, then parses its id, link, last
 * location and the contacts to notify. sendLocation posts one comma-separated location frame, and
 * the reply may carry chat messages, which are filtered against the ids already seen before being
 * passed on. Any request may be tagged "STOP"; the three-argument stop cancels every other request
 * and keeps those.
 */
package com.garvetec.beacon.emitter.emitters;

import android.location.Location;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.google.firebase.iid.FirebaseInstanceId;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.util.Message;
import com.garvetec.beacon.util.AuthHeaders;

import io.sentry.Sentry;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementation of the Emitter that interacts with the API.
 */
public class ApiEmitter extends BaseEmitter {
    private final String tag = ApiEmitter.class.getName();
    private final RequestQueue requestQueue;

    /**
     * Ids of messages already passed to the listener, kept for the emitter's lifetime so a message
     * that comes back in a later poll reply is not delivered twice.
     */
    private ArrayList<Integer> receivedIds = new ArrayList<>();

    /**
     * One Volley queue per emitter; every request below goes through it, so a cancelAll on it
     * reaches all of them.
     */
    public ApiEmitter(EmitterService service, EmitterListener listener) {
        super(service, listener);
        requestQueue = Volley.newRequestQueue(service);
    }

    /**
     * All start data travels in the GET query string built by DeviceHelper.buildQueryUrl, with
     * auth headers added per request; success goes to handleStartResponse and any Volley error to
     * handleStartError, both ending in exactly one listener callback.
     */
    @Override
    public void start(final long startTime, boolean notify) {
        Log.i(tag, "Setting status to started");
        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("timestamp", startTime);
            put("notify", notify);
            put("fcm_token", FirebaseInstanceId.getInstance().getToken());
            put("movement_alerts", false);
            put("alerts_activity_type", "");
        }};
        requestQueue.add(new JsonObjectRequest(Request.Method.GET, DeviceHelper.buildQueryUrl(service, R.string.start_url, parameters),
                null, response -> handleStartResponse(startTime, response),
                this::handleStartError) {
            @Override
            public Map<String, String> getHeaders() {
                return AuthHeaders.getAuthHeaders(service);
            }

            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> parameters = new HashMap<>();
                parameters.put("timestamp", String.valueOf(startTime));
                parameters.put("notify", "true");
                return parameters;
            }
        });
    }

    /**
     * Any missing or mistyped key stops parsing at that point. The error goes to Sentry, and the
     * listener hears onStartFailed.
     */
    private void handleStartResponse(long timestamp, JSONObject response) {
        Log.d(tag, "Status successfully set to started, response: " + response.toString());
        // Recipients is replaced before parsing begins, so a reply that fails part-way leaves a
        // partial or empty list rather than the previous ride's list.
        recipients = new ArrayList<>();
        long rideId;
        String shareableLink;
        String smsToken;
        String smsNumber;
        try {
            rideId = response.getLong("id");
            shareableLink = response.getString("url");
            JSONObject location = response.getJSONObject("location");
            // The last known location from the reply is kept in the base class fields read by
            // getLatitude and getLongitude.
            longitude = location.getDouble("longitude");
            latitude = location.getDouble("latitude");
            Iterator<String> iterator = response.getJSONObject("should_notify").keys();
            JSONObject names = response.getJSONObject("should_notify_names");
            // isNull is checked first because org.json getString turns a JSON null into the text
            // "null" instead of returning null.
            smsToken = response.isNull("sms_token") ? null : response.getString("sms_token");
            smsNumber = response.isNull("sms_number") ? null : response.getString("sms_number");
            // Every key of should_notify becomes a recipient, and notify is set only when its
            // value is not null; for example {"a":"sms","b":null} gives two recipients, with
            // notify "sms" and null.
            while (iterator.hasNext()) {
                String number = iterator.next();
                // names.getString throws when a key has no entry in should_notify_names, which
                // aborts the whole start and reports onStartFailed.
                Recipient recipient = new Recipient(number, names.getString(number));
                if (!response.getJSONObject("should_notify").isNull(number)) {
                    recipient.notify = response.getJSONObject("should_notify").getString(number);
                    recipients.add(recipient);
                } else {
                    recipients.add(recipient);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            listener.onStartFailed();
            return;
        }
        Log.i(tag, "Ride id is " + String.valueOf(rideId));
        // Reached only when every field parsed, so onRideStarted and onStartFailed are never both
        // called for one reply.
        listener.onRideStarted(rideId, timestamp, shareableLink, smsToken, smsNumber);
    }

    private void handleStartError(VolleyError error) {
        Log.e(tag, "Status could not be set to started, error: " + error);
        listener.onStartFailed();
    }

    /**
     * The reply is only logged; a failure is logged by createErrorListener and the listener hears
     * nothing in either case.
     */
    @Override
    public void pause(long ride_id) {
        Log.i(tag, "Setting status to paused");
        requestQueue.add(new StringRequest(Request.Method.GET,
                DeviceHelper.getApiUrl(service, R.string.pause_url, String.valueOf(ride_id)),
                this::handlePauseResponse, createErrorListener("Status could not be set to paused")) {
            @Override
            public Map<String, String> getHeaders() {
                return AuthHeaders.getAuthHeaders(service);
            }
        });
    }

    private void handlePauseResponse(String response) {
        Log.d(tag, "Status successfully set to paused, response: " + response);
    }

    public void stop(long ride_id, final boolean noBatteryLeft) {
        Log.i(tag, "Setting status to stopped");
        Map<String, Object> parameters = new HashMap<String, Object> () {{
            put("no_battery_left", noBatteryLeft);
        }};
        // The stop URL carries the ride id and a no_battery_left flag in its query.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, DeviceHelper.buildQueryUrl(service, R.string.stop_url, parameters, ride_id),
                null, this::handleStopResponse, ApiEmitter.this::handleStopError) {
            @Override
            public Map<String, String> getHeaders() {
                return AuthHeaders.getAuthHeaders(service);
            }
        };
        // The "STOP" tag is what shouldCancelRequest checks, so this request survives the
        // cancelAll in the three-argument stop.
        request.setTag("STOP");
        requestQueue.add(request);
    }

    /**
     * Unlike handleStartResponse, only entries whose notify value is not null are kept, and an
     * entry that fails to parse is reported to Sentry and skipped rather than aborting; a missing
     * should_notify block yields onStopped(null).
     */
    private void handleStopResponse(JSONObject response) {
        Log.d(tag, "Status successfully set to stopped, response: " + response.toString());
        Iterator<String> iterator;
        JSONObject names;
        try {
            iterator = response.getJSONObject("should_notify").keys();
            names = response.getJSONObject("should_notify_names");
        } catch (JSONException e) {
            listener.onStopped(null);
            return;
        }
        List<Recipient> recipients = new ArrayList<>();
        while (iterator.hasNext()) {
            String number = iterator.next();
            try {
                Recipient recipient = new Recipient(number, names.getString(number));
                if (!response.getJSONObject("should_notify").isNull(number)) {
                    recipient.notify = response.getJSONObject("should_notify").getString(number);
                    recipients.add(recipient);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Sentry.capture(e);
            }
        }
        listener.onStopped(recipients);
    }

    /**
     * A failed stop also ends in onStopped, with null recipients, so the listener is told the ride
     * ended either way.
     */
    private void handleStopError(VolleyError error) {
        Log.e(tag, "Status could not be set to stopped, error: " + error.toString());
        listener.onStopped(null);
    }

    /**
     * The frame text from buildPayload is sent as the raw UTF-8 body of a POST; the query carries
     * sent_at, the newest message time the session knows, and the reply is read as a JSON array of
     * messages.
     */
    @Override
    public void sendLocation(long ride_id, Location location, final long startTime,
                             final int bearing, final int batteryPercentage,
                             final int totalSeconds, final int signalStrength, final double totalKilometers) {
        final String payload = buildPayload(location, startTime, bearing, batteryPercentage,
                totalSeconds, signalStrength, totalKilometers);
        final long sentAt = service.getSession().getLastMessageSentAt();
        Map<String, Object> parameters = new HashMap<String, Object>() {{
            put("sent_at", sentAt);
        }};

        final StringRequest request = new StringRequest(Request.Method.POST,
                DeviceHelper.buildQueryUrl(service, R.string.hook_url, parameters, ride_id),
                this::handleMessagesResponse, createErrorListener("Failed to post json.")) {
            @Override
            public Map<String, String> getHeaders() {
                return AuthHeaders.getAuthHeaders(service);
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                try {
                    return payload.getBytes("utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    Sentry.capture(e);
                    return super.getBody();
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/plain-text; charset=utf-8";
            }
        };
        // The tag is "post-" plus the current time in whole seconds, e.g. "post-12345"; it is only
        // used in log lines and never equals "STOP", so a later stop cancels it.
        request.setTag(String.format(Locale.US, "post-%d", System.currentTimeMillis() / 1000));
        // Each attempt waits 2500 ms. retry throws only once the request is cancelled; otherwise
        // Volley sends the frame again after every timeout until the three-argument stop cancels
        // it.
        request.setRetryPolicy(new RetryPolicy() {
            @Override
            public int getCurrentTimeout() {
                return 2500;
            }

            @Override
            public int getCurrentRetryCount() {
                return 0;
            }

            @Override
            public void retry(VolleyError e) throws VolleyError {
                if (request.isCanceled()) { // check if user called .cancel() on this request
                    throw e;
                }
                Log.e(tag, "Retrying to post frame " + request.getTag() + ", e=" + e.getMessage());
            }
        });
        requestQueue.add(request);

        // The point goes to the listener as soon as the request is queued, not when the server
        // confirms it.
        listener.onLocationAdded(new LatLng(location.getLatitude(), location.getLongitude()));
    }

    private void handleMessagesResponse(String response) {
        Log.d(tag, "Response successfully received, response: " + response);
        // The update time is recorded on any successful reply, even one whose body then fails to
        // parse.
        recordUpdateTime();
        try {
            JSONArray array = new JSONArray(response);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Ids already in receivedIds are skipped; a JSONException ends the loop, and
                // messages delivered before it stay delivered.
                if (receivedIds.contains(object.getInt("id"))) {
                    continue;
                }
                receivedIds.add(object.getInt("id"));
                Message message = new Message(
                        object.getInt("id"),
                        object.getLong("sent_at"),
                        object.isNull("sender_name") ? null : object.getString("sender_name"),
                        object.getString("content"),
                        object.getString("locale")
                );
                listener.onMessageReceived(message);
            }
        } catch (JSONException e) {
           e.printStackTrace();
           Sentry.capture(e);
        }

    }

    /**
     * Tells the server a message was received; the reply is discarded through ignore and errors
     * are only logged.
     */
    @Override
    public void acknowledge(long messageId) {
        requestQueue.add(new StringRequest(Request.Method.GET,
                    DeviceHelper.getApiUrl(service, R.string.message_received_url, messageId),
                ApiEmitter::ignore, createErrorListener("Could not notify that the message was received.")) {
                @Override
                public Map<String, String> getHeaders() {
                    return AuthHeaders.getAuthHeaders(service);
                }
            }
        );
    }

    /**
     * Cancels all pending requests except the stop request, and optionally sends the stop request.
     *
     * @param rideId          the id of the ride of which the emitter is stopping.
     * @param noBatteryLeft   whether or not the user stopped the ride because of lack of battery.
     * @param sendStopRequest whether or not the stop request should be sent.
     */
    @Override
    public void stop(long rideId, boolean noBatteryLeft, boolean sendStopRequest) {
        // Cancelling happens before the new stop is queued, and any earlier request tagged "STOP"
        // is spared by shouldCancelRequest.
        requestQueue.cancelAll(this::shouldCancelRequest);

        // When false, pending requests are still dropped but the server is not told the ride
        // ended.
        if (sendStopRequest) {
            stop(rideId, noBatteryLeft);
        }

        Log.i(tag, "All requests cancelled.");
    }

    /**
     * Returns true for untagged requests and for any tag other than "STOP"; e.g. "post-12345" is
     * cancelled and logged, while "STOP" is kept and not logged.
     */
    private boolean shouldCancelRequest(Request<?> request) {
        if (request.getTag() == null || !request.getTag().equals("STOP")) {
            Log.d(tag, "Stopping request: " + request.getTag());
        }
        return request.getTag() == null || !request.getTag().equals("STOP");
    }

    // The acknowledgement response is not used.
    private static void ignore(String response) {

    }

    /**
     * The returned listener only writes a log line with the given description; it never notifies
     * the emitter listener.
     */
    private Response.ErrorListener createErrorListener(final String description) {
        return error -> logError(description, error);
    }

    private void logError(String description, VolleyError error) {
        Log.e(tag, description + ", error: " + error);
    }
}
