/*
 * Saves one ride in a private SharedPreferences file named "RIDE", with a static getter for each
 * field and RideWriter to write them all at once. Getters supply defaults when a key is missing:
 * -1 for the ride id, the current time for the start and an empty array for messages. Contacts are
 * stored as one comma-joined string, and messages as a JSON array built from Message.toJson.
 * clearRideId removes only the ride id, while clearAll wipes the file.
 */
package com.garvetec.beacon.emitter.ride;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garvetec.beacon.EmitterStarter;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.util.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Abstracts the details of persisting on disk a ride.
 */
public class RideStorage {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("RIDE", Context.MODE_PRIVATE);
    }

    /**
     * The -1 default is the "no ride" marker tested by RideState.hasRide.
     */
    public static Long getRideId(Context context) {
        return prefs(context).getLong("ride_id", -1);
    }

    /**
     * Enum.valueOf throws IllegalArgumentException if the stored name matches no Target constant.
     */
    public static EmitterService.Target getStartedUsing(Context context) {
        String usingString = prefs(context).getString("started_using", null);
        if (usingString == null) return null;
        return EmitterService.Target.valueOf(usingString);
    }

    public static String getShareableLink(Context context) {
        return prefs(context).getString("shareable_link", null);
    }

    public static Boolean isLowEnergy(Context context) {
        return prefs(context).getBoolean("low_energy", false);
    }

    /**
     * With no stored value this returns the current time in whole seconds, not zero.
     */
    public static Long getStarted(Context context) {
        return prefs(context).getLong(
                "started",
                System.currentTimeMillis() / 1000
        );
    }

    /**
     * The comma-joined string written by RideWriter is split back, e.g. "a,b" gives [a, b].
     */
    public static ArrayList<String> getContacts(Context context) {
        String contactsString = prefs(context).getString("contacts", "");
        String[] contacts = contactsString.split(",");
        return new ArrayList<>(Arrays.asList(contacts));
    }

    /**
     * A missing key parses as "[]" and yields an empty list; a parse error returns null instead of
     * a partial list.
     */
    public static ArrayList<Message> getReceivedMessages(Context context) {
        String messagesString = prefs(context).getString("received_messages", "[]");
        ArrayList<Message> receivedMessages = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(messagesString);
            for (int i = 0; i < jsonArray.length(); i++) {
                receivedMessages.add(Message.fromJson(jsonArray.getJSONObject(i)));
            }
            return receivedMessages;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String getSmsToken(Context context) {
        return prefs(context).getString("sms_token", null);
    }

    public static String getSmsNumber(Context context) {
        return prefs(context).getString("sms_number", null);
    }

    /**
     * The loop removes each listed key only when it is present, then applies asynchronously before
     * calling EmitterStarter.saveNotificationPrefs.
     */
    public static void clearRideId(Context context) {
        SharedPreferences prefs = prefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        for (String key: new String[] {"ride_id"}) {
            if (prefs.contains(key)) editor.remove(key);
        }
        editor.apply();
        EmitterStarter.saveNotificationPrefs(context);
    }

    /**
     * Clears all persisted ride data.
     */
    public static void clearAll(Context context) {
        // Removes every key in the "RIDE" file, not only the ride id.
        prefs(context).edit().clear().apply();
    }

    /**
     * Builder that collects every field and writes them in one editor commit; started, rideId and
     * lowEnergy are boxed and unboxed in save, so they must be set before save is called.
     */
    static class RideWriter {
        private Context context;
        private Long started;
        private Long rideId;
        private String shareableLink;
        private EmitterService.Target startedUsing;
        private List<String> contacts;
        private Boolean lowEnergy;
        private String receivedMessagesJson;
        private String smsToken;
        private String smsNumber;

        RideWriter(Context context) {
            this.context = context;
        }

        public void save() {
            // All keys go into one editor and apply, so they land together; "responded_to" is
            // reset to an empty string on every save.
            SharedPreferences.Editor pref = prefs(context).edit()
                    .putLong("started", started)
                    .putLong("ride_id", rideId)
                    .putBoolean("low_energy", lowEnergy)
                    .putString("shareable_link", shareableLink)
                    .putString("started_using", startedUsing == null ? null : startedUsing.toString())
                    .putString("contacts", contacts == null ? "" : TextUtils.join(",", contacts))
                    .putString("responded_to", "")
                    .putString("received_messages", receivedMessagesJson)
                    .putString("sms_token", smsToken)
                    .putString("sms_number", smsNumber);

            pref.apply();
        }

        RideWriter setStarted(Long started) {
            this.started = started;
            return this;
        }

        RideWriter setRideId(Long rideId) {
            this.rideId = rideId;
            return this;
        }

        RideWriter setShareableLink(String shareableLink) {
            this.shareableLink = shareableLink;
            return this;
        }

        RideWriter setStartedUsing(EmitterService.Target startedUsing) {
            this.startedUsing = startedUsing;
            return this;
        }

        RideWriter setContacts(List<String> contacts) {
            this.contacts = contacts;
            return this;
        }

        RideWriter setLowEnergy(Boolean lowEnergy) {
            this.lowEnergy = lowEnergy;
            return this;
        }

        /**
         * A null list stores a null string, which removes the key, so getReceivedMessages then
         * falls back to "[]"; a message whose toJson throws is left out of the array.
         */
        RideWriter setReceivedMessages(List<Message> receivedMessages) {
            if (receivedMessages == null) {
                this.receivedMessagesJson = null;
                return this;
            }

            JSONArray jsonArray = new JSONArray();
            for (Message message: receivedMessages) {
                try {
                    jsonArray.put(message.toJson());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            this.receivedMessagesJson = jsonArray.toString();

            return this;
        }

        RideWriter setSmsToken(String smsToken) {
            this.smsToken = smsToken;
            return this;
        }

        RideWriter setSmsNumber(String smsNumber) {
            this.smsNumber = smsNumber;
            return this;
        }
    }
}
