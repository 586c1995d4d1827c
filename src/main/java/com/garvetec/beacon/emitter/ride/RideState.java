/*
 * Holds one ride's settings and server data in memory and copies them to and from RideStorage.
 * load rebuilds a state from saved preferences, and fromIntent builds a fresh one from launch
 * extras. persist writes only when the state is dirty; load sets the flag, and markDirty sets it
 * later. quickStart, notify and the in-memory location list are never saved.
 */
package com.garvetec.beacon.emitter.ride;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.garvetec.beacon.emitter.EmitterService;
import com.garvetec.beacon.emitter.emitters.BaseEmitter;
import com.garvetec.beacon.emitter.util.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Abstracts the data of the ride
 * Represents the state of a ride, this includes which contacts are being notified, the ride id,
 * the start time and messages received.
 */
public class RideState {
    private static final String tag = RideState.class.getName();

    /**
     * RideStorage returns -1 when no ride id is stored, so any stored id of zero or more counts as
     * an active ride.
     */
    public static boolean hasRide(Context ctx) {
        return RideStorage.getRideId(ctx) > -1;
    }

    public static RideState load(Context ctx) {
        RideState state = new RideState();

        // A loaded state starts dirty, so the first persist writes it back even if nothing has
        // changed.
        state.dirty = true;

        state.lowEnergy = RideStorage.isLowEnergy(ctx);
        // quickStart and notify are not stored; a reloaded ride always sees both as false.
        state.quickStart = false;
        state.notify = false;
        state.startedUsing = RideStorage.getStartedUsing(ctx);

        state.contacts = RideStorage.getContacts(ctx);

        state.shareableLink = RideStorage.getShareableLink(ctx);
        state.started = RideStorage.getStarted(ctx);
        state.rideId = RideStorage.getRideId(ctx);
        state.receivedMessages = RideStorage.getReceivedMessages(ctx);
        state.smsToken = RideStorage.getSmsToken(ctx);
        state.smsNumber = RideStorage.getSmsNumber(ctx);

        return state;
    }

    public static RideState fromIntent(Intent intent) {
        Log.i(tag, String.format(Locale.US, "Params: {notify=%s, low-energy=%s}",
                describeExtra(intent, "notify"),
                describeExtra(intent, "lowEnergy")
        ));

        RideState state = new RideState();

        // A state built from an intent is not written until markDirty is called, so persist before
        // then does nothing.
        state.dirty = false;

        state.lowEnergy = intent.getBooleanExtra("lowEnergy", false);
        state.quickStart = intent.getBooleanExtra("isQuickStart", false);
        // The extra is cast straight to EmitterService.Target; when absent, startedUsing stays
        // null and is saved as no value.
        state.startedUsing = intent.hasExtra("autoStarted") ? (EmitterService.Target) intent.getSerializableExtra("autoStarted") : null;
        // notify defaults to true here, unlike the false given by load.
        state.notify = intent.getBooleanExtra("notify", true);

        return state;
    }

    /**
     * Used only for the log line; reports "not specified" when the extra is missing instead of the
     * default value.
     */
    private static String describeExtra(Intent intent, String key) {
        if (intent.hasExtra(key)) return String.valueOf(intent.getBooleanExtra(key, true));
        else return "not specified";
    }

    private boolean dirty = false;
    private boolean lowEnergy;
    private boolean quickStart;
    private boolean notify;
    private EmitterService.Target startedUsing;
    private List<String> contacts;
    private String shareableLink;
    private long started;
    private long rideId;
    private List<Message> receivedMessages;
    /**
     * Locations live only in memory; persist does not write them.
     */
    private List<LatLng> locations;
    private String smsToken;
    private String smsNumber;

    private RideState() {
    }

    public void markDirty() {
        this.dirty = true;
    }

    /**
     * Writes every field in one RideWriter call, which always sets all of them. The SMS token is
     * masked in the log but the number is not.
     */
    public void persist(Context ctx) {
        if (!dirty) return;

        Log.d(tag, "Persisting data.");
        Log.d(tag, "Started: " + started);
        Log.d(tag, "Ride id: " + rideId);
        Log.d(tag, "Low energy: " + lowEnergy);
        Log.d(tag, "Shareable link: " + shareableLink);
        Log.d(tag, "Started using: " + (startedUsing == null ? "none" : startedUsing.toString()));
        Log.d(tag, "Contacts: " + contacts);
        Log.d(tag, "Received messages: " + receivedMessages);
        Log.d(tag, "SMS Token: " + (smsToken == null ? null : "***"));
        Log.d(tag, "SMS Number: " + smsNumber);

        new RideStorage.RideWriter(ctx)
                .setStarted(started)
                .setRideId(rideId)
                .setLowEnergy(lowEnergy)
                .setShareableLink(shareableLink)
                .setStartedUsing(startedUsing)
                .setContacts(contacts)
                .setReceivedMessages(receivedMessages)
                .setSmsToken(smsToken)
                .setSmsNumber(smsNumber)
                .save();
    }

    /**
     * Only the ride id is removed, which is enough to make hasRide return false; the rest of the
     * saved ride stays in the preferences.
     */
    public static void clear(Context ctx) {
        RideStorage.clearRideId(ctx);
    }

    public boolean isLowEnergy() {
        return lowEnergy;
    }

    public void setLowEnergy(boolean lowEnergy) {
        this.lowEnergy = lowEnergy;
    }

    public boolean isQuickStart() { return quickStart; }

    public boolean isNotify() { return notify; }

    public EmitterService.Target getStartedUsing() { return startedUsing; }

    /**
     * Stores only each recipient's name field as a contact string; null gives an empty contact
     * list.
     */
    public void setRecipients(List<BaseEmitter.Recipient> recipients) {
        if (recipients == null) {
            this.contacts = new ArrayList<>();
            return;
        }

        ArrayList<String> contacts = new ArrayList<>();
        for (BaseEmitter.Recipient recipient: recipients) {
            contacts.add(recipient.name);
        }
        this.contacts = contacts;
    }

    public String getShareableLink() {
        return shareableLink;
    }

    public void setShareableLink(String shareableLink) {
        this.shareableLink = shareableLink;
    }

    public long getStarted() {
        return started;
    }

    public void setStarted(long started) {
        this.started = started;
    }

    public long getRideId() {
        return rideId;
    }

    public void setRideId(long newRideId) {
        this.rideId = newRideId;
    }

    public List<Message> getReceivedMessages() {
        return receivedMessages;
    }

    /**
     * The list is created on first use, since a state from fromIntent starts with none.
     */
    public void addReceivedMessage(Message message) {
        if (this.receivedMessages == null) {
            receivedMessages = new ArrayList<>();
        }

        this.receivedMessages.add(message);
    }
    /**
     * Returns the largest sentAt over received messages; for times 10, 30 and 20 it returns 30,
     * and with no list or an empty one it returns 0.
     */
    public Long getLastMessageSentAt() {
        if (this.receivedMessages == null) {
            return 0L;
        }

        long newest = 0;
        for (Message m: receivedMessages) {
            if (m.getSentAt() > newest) newest = m.getSentAt();
        }
        return newest;
    }

    public List<LatLng> getLocations() {
        return locations;
    }

    /**
     * Created lazily like receivedMessages; getLocations returns null until the first point is
     * added.
     */
    public void addLocation(LatLng latLng) {
        if (this.locations == null) {
            this.locations = new ArrayList<>();
        }
        this.locations.add(latLng);
    }

    public void setSmsToken(String smsToken) {
        this.smsToken = smsToken;
    }

    public void setSmsNumber(String smsNumber) {
        this.smsNumber = smsNumber;
    }
}
