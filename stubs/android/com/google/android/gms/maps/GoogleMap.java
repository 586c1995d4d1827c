// Stand-in for Google Play services maps: a map that keeps what is put on it (markers, polylines,
// circles), its camera (target and zoom), the my-location layer switch, the UI settings and the
// style, and draws none of it. A tap on its MapView reaches the click listener as the point under
// the finger, in the Web Mercator projection of 256 dp tiles that the library uses.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private MapStyleOptions style;
    private OnMapClickListener onMapClickListener;

    GoogleMap(View view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(markers, options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(polylines, options);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(circles, options);
        circles.add(circle);
        return circle;
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        circles.clear();
    }

    public void moveCamera(CameraUpdate update) {
        if (update.bounds == null) {
            if (update.target != null) {
                cameraTarget = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                cameraZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, update.zoom));
            }
            return;
        }
        LatLngBounds bounds = update.bounds;
        double north = mercatorY(bounds.northeast.latitude);
        double south = mercatorY(bounds.southwest.latitude);
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0) {
            lngSpan += 360.0;
        }
        cameraTarget = new LatLng(latitudeOf((north + south) / 2), bounds.southwest.longitude + lngSpan / 2);
        int width = view.getWidth() - 2 * update.padding;
        int height = view.getHeight() - 2 * update.padding;
        // A view that is not laid out yet keeps the old zoom here; the library throws
        // IllegalStateException when a bounds update is used before the map has had layout.
        if (width > 0 && height > 0) {
            double tile = 256 * view.getResources().getDisplayMetrics().density;
            double zoomX = lngSpan > 0 ? log2(width / tile / (lngSpan / 360.0)) : MAX_ZOOM;
            double zoomY = south > north ? log2(height / tile / (south - north)) : MAX_ZOOM;
            cameraZoom = (float) Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, Math.min(zoomX, zoomY)));
        }
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled
                && ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(view.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public boolean setMapStyle(MapStyleOptions style) {
        this.style = style;
        // Always reports success; the library returns false when it finds problems in the style.
        return true;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /**
     * A tap at (dx, dy) pixels from the centre of the map's view.
     */
    void onTap(float dx, float dy) {
        if (onMapClickListener == null) {
            return;
        }
        double world = 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, cameraZoom);
        double x = (cameraTarget.longitude + 180.0) / 360.0 + dx / world;
        double y = mercatorY(cameraTarget.latitude) + dy / world;
        onMapClickListener.onMapClick(new LatLng(latitudeOf(y), x * 360.0 - 180.0));
    }

    void saveCamera(Bundle outState) {
        outState.putDouble("map_camera_latitude", cameraTarget.latitude);
        outState.putDouble("map_camera_longitude", cameraTarget.longitude);
        outState.putFloat("map_camera_zoom", cameraZoom);
    }

    void restoreCamera(Bundle savedState) {
        if (savedState != null && savedState.containsKey("map_camera_zoom")) {
            cameraTarget = new LatLng(savedState.getDouble("map_camera_latitude"), savedState.getDouble("map_camera_longitude"));
            cameraZoom = savedState.getFloat("map_camera_zoom");
        }
    }

    /** Web Mercator y as a fraction of the world's height, 0 at the north edge. */
    private static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85.05112878, Math.min(85.05112878, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double latitudeOf(double mercatorY) {
        return Math.toDegrees(2 * Math.atan(Math.exp((0.5 - mercatorY) * 2 * Math.PI)) - Math.PI / 2);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
