/*
 * Holds one received message (ID, send time in seconds, optional sender name, text and locale) and
 * converts it to and from a Parcel or JSON. getIntroduction builds the lead-in text from the
 * message's age and sender, and uses a string resource when no sender name is set.
 */
package com.garvetec.beacon.emitter.util;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.garvetec.beacon.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Message implements Parcelable {
    private final int id;
    private final long sentAt;
    private final String content;
    private final String senderName;
    private final Locale locale;

    public Message(int id, long sentAt, String senderName, String content, String locale) {
        this.id = id;
        this.sentAt = sentAt;
        this.senderName = senderName;
        this.content = content;
        this.locale = new Locale(locale);
    }

    @Override
    public String toString() {
        return String.format(
            Locale.US,
            "<Message id=%d sender=%s locale=%s />",
            this.id, this.senderName, this.locale
        );
    }

    public int getId() {
        return this.id;
    }

    public long getSentAt() {
        return this.sentAt;
    }

    public String getSenderName() {
        return this.senderName;
    }

    public Locale getLocale() {
        return this.locale;
    }

    public String getIntroduction(Context context) {
        long timestamp = System.currentTimeMillis() / 1000;
        // The age is in seconds, since sentAt is compared with the current time divided by 1000.
        // For example, a sentAt 150 seconds ago gives ago 150, and integer division gives minutes
        // 2.
        long ago = timestamp - this.sentAt;
        long minutes = (long) Math.floor(ago / 60);
        String name = this.senderName != null
            ? this.senderName
            : context.getString(R.string.message_introduction_default_username);

        // if message is older than one minute
        if (ago > 60) {
            return context.getString(R.string.message_introduction_minutes, name, minutes);
        } else {
            // At exactly 60 seconds the plain introduction is used, because the test is strictly
            // greater than 60. A sentAt in the future gives a negative age and also takes this
            // branch.
            return context.getString(R.string.message_introduction, name);
        }
    }

    public String getContent() {
        return this.content;
    }

    // serialization
    protected Message(Parcel in) {
        // Fields are read in the same order writeToParcel writes them, and changing one order
        // without the other misreads every later field.
        id = in.readInt();
        sentAt = in.readLong();
        senderName = in.readString();
        content = in.readString();
        locale = (Locale) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(this.id);
        out.writeLong(this.sentAt);
        out.writeString(this.senderName);
        out.writeString(this.content);
        // Locale is Serializable, so it goes through writeSerializable rather than as a string.
        out.writeSerializable(this.locale);
    }

    public static final Creator<Message> CREATOR = new Creator<Message>() {
        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in);
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };

    // serialization to/from JSON
    public JSONObject toJson() throws JSONException {
        JSONObject object = new JSONObject();

        object.put("id", this.id);
        object.put("sentAt", this.sentAt);
        // A null sender is left out rather than written, and fromJson reads a missing key back as
        // null.
        if (this.senderName != null) {
            object.put("senderName", this.senderName);
        }
        object.put("content", this.content);
        // The Locale object itself is put here; fromJson reads it back with getString and builds a
        // new Locale from that text.
        object.put("locale", this.locale);

        return object;
    }

    public static Message fromJson(JSONObject object) throws JSONException {
        Message message = new Message(
            object.getInt("id"),
            object.getLong("sentAt"),
            object.has("senderName") ? object.getString("senderName") : null,
            object.getString("content"),
            object.getString("locale")
        );

        return message;
    }
}
