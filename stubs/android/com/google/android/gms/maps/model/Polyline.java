// Stand-in for Google Play services maps: a line through points, kept by the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    private final float width;
    private final int color;
    private List<LatLng> points = new ArrayList<>();

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        this.width = options.width;
        this.color = options.color;
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }
}
