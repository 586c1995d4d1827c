/*
 * Holds one shared account's fields unchanged after construction and carries them between Android
 * components through a Parcel, with an optional nested privacy zone made of latitude, longitude
 * and radius. The Parcel constructor reads fields in exactly the order writeToParcel writes them,
 * so the two must always change together. The zone is framed by a presence byte so that a null
 * zone comes back as null. Booleans travel as single bytes, 1 for true and 0 for false, and any
 * nonzero byte reads back as true. PrivacyZone can also be parcelled on its own, using the same
 * three-field layout.
 */
package com.garvetec.beacon.activities.sharedaccounts;

import android.os.Parcel;
import android.os.Parcelable;

public class SharedAccount implements Parcelable {

    /**
     * First value in the parcel layout; it is written and read but no getter exposes it here.
     */
    private final long id;
    private final String name;
    private final String email;
    private final String phoneNumber;
    private final String key;
    private final boolean passwordKept;
    private final PrivacyZone privacyZone;
    private final boolean canSendMessage;
    private final boolean synced;
    private final String note;

    /**
     * Stores the values as given, with no checks; privacyZone and note may be null, and
     * hasPrivacyZone and hasNote report that.
     */
    public SharedAccount(long id,
                         String name,
                         String email,
                         String phoneNumber,
                         String key,
                         boolean passwordKept,
                         PrivacyZone privacyZone,
                         boolean canSendMessage,
                         boolean synced,
                         String note) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phoneNumber = phoneNumber;
        this.key = key;
        this.passwordKept = passwordKept;
        this.privacyZone = privacyZone;
        this.canSendMessage = canSendMessage;
        this.synced = synced;
        this.note = note;
    }

    /**
     * Must mirror writeToParcel: reading one field too many or too few shifts every field after it
     * and corrupts the rest of the account.
     */
    public SharedAccount(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.email = in.readString();
        this.phoneNumber = in.readString();
        this.key = in.readString();
        this.passwordKept = in.readByte() != 0;
        // A nonzero presence byte means three values follow; zero means nothing follows and the
        // zone stays null.
        if (in.readByte() != 0) {
            // Java evaluates arguments left to right, so the first double read becomes latitude
            // and the second longitude, matching the write order.
            privacyZone = new PrivacyZone(in.readDouble(), in.readDouble(), in.readInt());
        } else
            privacyZone = null;
        this.canSendMessage = in.readByte() != 0;
        this.synced = in.readByte() != 0;
        this.note = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getKey() {
        return key;
    }

    public boolean isPasswordKept() {
        return passwordKept;
    }

    public boolean hasPrivacyZone() {
        return this.privacyZone != null;
    }

    public PrivacyZone getPrivacyZone() {
        return this.privacyZone;
    }

    public boolean getCanSendMessage() {
        return canSendMessage;
    }

    public boolean hasNote() {
        return this.note != null;
    }

    public String getNote() {
        return this.note;
    }

    public boolean isSynced() {
        return this.synced;
    }

    /**
     * Android looks up this static field to rebuild accounts from a parcel; newArray returns an
     * array of the given size with every slot null.
     */
    public static final Parcelable.Creator<SharedAccount> CREATOR = new Parcelable.Creator<SharedAccount>() {
        @Override
        public SharedAccount createFromParcel(Parcel source) {
            return new SharedAccount(source);
        }

        @Override
        public SharedAccount[] newArray(int size) {
            return new SharedAccount[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here fixes the parcel layout: id, four strings, the kept-password byte, the
        // zone block, two flag bytes, then the note.
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.email);
        dest.writeString(this.phoneNumber);
        dest.writeString(this.key);
        dest.writeByte((byte) (this.passwordKept ? 1 : 0));
        // presence flag, followed by the zone's fields when there is one
        dest.writeByte((byte) (this.privacyZone != null ? 1 : 0));
        if (this.privacyZone != null) {
            dest.writeDouble(this.privacyZone.getLatitude());
            dest.writeDouble(this.privacyZone.getLongitude());
            dest.writeInt(this.privacyZone.getRadius());
        }
        dest.writeByte((byte) (this.canSendMessage ? 1 : 0));
        dest.writeByte((byte) (this.synced ? 1 : 0));
        dest.writeString(this.note);
    }

    /**
     * A point and a whole-number radius, held as plain values and exposed through getters only.
     */
    public static class PrivacyZone implements Parcelable {

        private double latitude, longitude;
        private int radius;

        public PrivacyZone(double latitude, double longitude, int radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
        }

        public double getLatitude() {
            return latitude;
        }

        public double getLongitude() {
            return longitude;
        }

        public int getRadius() {
            return radius;
        }

        public static final Parcelable.Creator<PrivacyZone> CREATOR
                = new Parcelable.Creator<PrivacyZone>() {
            public PrivacyZone createFromParcel(Parcel in) {
                // Arguments are read left to right, so the order is latitude, longitude, radius,
                // the same order writeToParcel below uses.
                return new PrivacyZone(in.readDouble(), in.readDouble(), in.readInt());
            }

            public PrivacyZone[] newArray(int size) {
                return new PrivacyZone[size];
            }
        };

        /**
         * Same layout as the zone block SharedAccount writes after its presence byte.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeDouble(this.latitude);
            dest.writeDouble(this.longitude);
            dest.writeInt(this.radius);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }
}
