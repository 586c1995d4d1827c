package com.garvetec.beacon.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.garvetec.beacon.device.scan.sensor.Sensor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data class containing the relevant information about a device.
 */
public class BeaconDevice implements Parcelable {
    /**
     * The name of the device, as given by the bluetooth device.
     */
    private String name;

    /**
     * The mac address of the device.
     */
    private String address;

    /**
     * The last reading from the device.
     */
    private Integer reading;

    /**
     * The type of sensor this is
     */
    private Sensor.Type sensorType;

    /**
     * Create a new beacon device. Device name and address can not be changed once created.
     *
     * @param name   name of the device
     * @param address   mac address of the device
     * @param sensorType   type of the sensor
     */
    public BeaconDevice(String name, String address, Sensor.Type sensorType) {
        // The reading starts as null, meaning no reading has been received yet. The list shows "-"
        // for such a device.
        this.name = name;
        this.address = address;
        this.sensorType = sensorType;
        this.reading = null;
    }

    /**
     * Returns a json representation of this beacon device, so it can be saved persistently.
     * @return json object representing the state of this device
     * @throws JSONException if the json object could not be created
     */
    public JSONObject toJson() throws JSONException {
        // Only name, address and sensor type are stored. A device read back with fromJson
        // therefore always starts with a null reading.
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("address", address);
        // This round-trips through Sensor.Type.valueOf in fromJson only while the enum's toString
        // returns the constant name.
        json.put("sensor_type", sensorType.toString());

        return json;
    }

    /**
     * Creates a BeaconDevice based on a given JSON object.
     * @param json the object
     * @return a beacon device
     * @throws JSONException if any field is missing
     */
    public static BeaconDevice fromJson(JSONObject json) throws JSONException {
        // A missing key throws JSONException. An unknown type name makes valueOf throw
        // IllegalArgumentException instead.
        BeaconDevice device = new BeaconDevice(json.getString("name"),
                                               json.getString("address"),
                                               Sensor.Type.valueOf(json.getString("sensor_type")));
        return device;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BeaconDevice that = (BeaconDevice) o;
        // Equality uses only address and sensor type, and ignores name and reading. Address must
        // be non-null on this side.
        if (!address.equals(that.address)) return false;
        if (sensorType != that.sensorType) return false;

        return true;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public Sensor.Type getSensorType() {
        return sensorType;
    }

    /**
     * @return the most recent reading, or null if none has yet been received
     */
    public Integer getReading() {
        return reading;
    }

    /**
     * Sets the device's latest reading
     * @param reading the new reading
     */
    public void setReading(Integer reading) {
        this.reading = reading;
    }

    //region PARCELABLE IMPLEMENTATION
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reading is not written, so a device unparcelled through CREATOR has a null reading.
        dest.writeString(name);
        dest.writeString(address);
        dest.writeSerializable(sensorType);
    }

    /**
     * Add ALL of the fields in the writeToParcel call to the fromParcel method, otherwise you would be reading from the wrong positions!
     */
    public static final Creator<BeaconDevice> CREATOR = new Creator<BeaconDevice>() {

        @Override
        public BeaconDevice[] newArray(int size) {
            return new BeaconDevice[size];
        }

        @Override
        public BeaconDevice createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the reads happen in the write order:
            // name, then address, then type.
            return new BeaconDevice(source.readString(), source.readString(), (Sensor.Type) source.readSerializable());
        }
    };
    //endregion
}
