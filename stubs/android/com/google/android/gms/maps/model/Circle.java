// Stand-in for Google Play services maps: a circle (centre, radius in metres) that the map keeps
// until it is removed.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final List<Circle> owner;
    private LatLng center;
    private double radius;

    public Circle(List<Circle> owner, CircleOptions options) {
        this.owner = owner;
        this.center = options.center;
        this.radius = options.radius;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radiusMeters) {
        this.radius = radiusMeters;
    }

    public void remove() {
        owner.remove(this);
    }
}
