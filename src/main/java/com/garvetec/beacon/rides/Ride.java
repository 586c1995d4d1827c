/*
 * Immutable record of one ride, built either by fromJson from one object of the rides API or by
 * the private Parcel constructor, and written back to a Parcel so it can travel as an Intent
 * extra. fromJson reads its required fields with getters that throw JSONException when a key is
 * missing, and leaves polyline and routeName null when their keys are absent or hold JSON null.
 * writeToParcel and the Parcel constructor must handle the nine fields in the same order, because
 * a Parcel carries values without field names.
 */
package com.garvetec.beacon.rides;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Ride implements Parcelable {

    private final long id;
    private final long startedAt;
    private final String link;
    private final String routeName;
    private final String status;
    private final long time;
    private final double averageSpeed;
    private final double distance;
    private final String polyline;

    public Ride(long id, long startedAt, String link, String routeName, String status, long time, double averageSpeed, double distance, String polyline) {
        this.id = id;
        this.startedAt = startedAt;
        this.link = link;
        this.routeName = routeName;
        this.status = status;
        this.time = time;
        this.averageSpeed = averageSpeed;
        this.distance = distance;
        this.polyline = polyline;
    }

    /**
     * Nested keys are read from two places: meta holds average_speed, distance and time, and
     * route.meta.name gives the route name. A missing required key throws out of this method;
     * parseRides in RidesFragment catches that per ride, so one bad entry is skipped without
     * losing the rest of the page.
     */
    public static Ride fromJson(JSONObject object) throws JSONException {

        long id = object.getLong("id");
        long startedAt = object.getLong("started");
        String link = object.getString("link");
        String status = object.getString("status");
        Double avgSpeed = object.getJSONObject("meta").getDouble("average_speed");
        Double distance = object.getJSONObject("meta").getDouble("distance");
        long time = object.getJSONObject("meta").getLong("time");

        String polyline = null;
        String routeName = null;

        // isNull is true both for a missing key and for a JSON null value, so either case keeps
        // the field null.
        if(!object.isNull("polyline"))
            polyline = object.getString("polyline");

        if(!object.isNull("route"))
            routeName = object.getJSONObject("route").getJSONObject("meta").getString("name");

        return new Ride(id, startedAt, link, routeName, status, time, avgSpeed, distance, polyline);
    }

    public long getId() {
        return id;
    }

    public long getStartedAt() {
        return startedAt;
    }

    public String getLink() {
        return link;
    }

    public String getRouteName() {
        return routeName;
    }

    public long getTime() {
        return time;
    }

    public double getAverageSpeed() {
        return averageSpeed;
    }

    public double getDistance() {
        return distance;
    }

    public String getPolyline() {
        return polyline;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // Write order must match the Parcel constructor below field for field; swapping two
        // writeLong calls would silently swap id and startedAt on the reading side.
        dest.writeLong(id);
        dest.writeLong(startedAt);
        dest.writeString(link);
        dest.writeString(routeName);
        dest.writeString(status);
        dest.writeLong(time);
        dest.writeDouble(averageSpeed);
        dest.writeDouble(distance);
        dest.writeString(polyline);
    }

    public static final Creator<Ride> CREATOR =
            new Creator<Ride>() {
                public Ride createFromParcel(Parcel in) {
                    return new Ride(in);
                }

                public Ride[] newArray(int size) {
                    return new Ride[size];
                }


            };

    /**
     * Reads in exactly the order writeToParcel writes: long, long, three strings, long, two
     * doubles, string.
     */
    private Ride(Parcel in) {
        id = in.readLong();
        startedAt = in.readLong();
        link = in.readString();
        routeName = in.readString();
        status = in.readString();
        time = in.readLong();
        averageSpeed = in.readDouble();
        distance = in.readDouble();
        polyline = in.readString();
    }
}
