/*
 * Shows one or more routes full screen on a Google map, optionally with live friend markers.
 * onCreate reads parallel lists of encoded polylines and colors from the intent and decodes each
 * string into points. It finishes at once if the lists are missing, empty or of unequal length.
 * onMapReady draws each route in its color, marks the start and end of the first route, and fits
 * the camera to all points. When "show_friends" is set, a FriendsMapManager is started in
 * onCreate, given the map once it is ready, and stopped and restarted with the activity.
 */
package com.garvetec.beacon.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.friendsmap.FriendsMapManager;

import java.util.ArrayList;
import java.util.List;

public class FullscreenMapActivity extends AppCompatActivity implements com.google.android.gms.maps.OnMapReadyCallback {
    /**
     * Decoded routes in the same order as polylineColors; an entry is null where the intent
     * carried a null string.
     */
    private ArrayList<List<LatLng>> polylines = new ArrayList<>();
    private ArrayList<Integer> polylineColors = new ArrayList<>();

    /**
     * Stays null unless the intent asks for friends; every use checks for that.
     */
    private FriendsMapManager friendsLayer = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fullscreen_map);

        if (!getIntent().hasExtra("polylines") ||
                !getIntent().hasExtra("colors")) {
            finish();
            return;
        }

        if (getIntent().getBooleanExtra("show_friends", false)) {
            friendsLayer = new FriendsMapManager(this, false);
            friendsLayer.startSseListeners();
        }

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            finish();
            return;
        }

        ArrayList<String> encodedPolylines = extras.getStringArrayList("polylines");
        polylineColors = extras.getIntegerArrayList("colors");

        if (encodedPolylines == null ||
                encodedPolylines.size() == 0 ||
                polylineColors == null ||
                encodedPolylines.size() != polylineColors.size()) {
            finish();
            return;
        }

        for (String polyline : encodedPolylines) {
            // Null entries are kept rather than skipped, so that route i still matches color i.
            if (polyline == null)
                polylines.add(null);
            else
                polylines.add(com.google.maps.android.PolyUtil.decode(polyline));
        }

        // Make sure map fragment is created in the current layout
        findViewById(R.id.layout).post(this::registerMapCallback);
    }

    /**
     * Looks the fragment up by id in the inflated layout; getMapAsync later calls onMapReady on
     * this activity.
     */
    private void registerMapCallback() {
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.fullscreenMap);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        ThemeHelper.applyMapTheme(this, googleMap);

        // The manager receives the map only here, and its markers are then reset.
        if (friendsLayer != null) {
            friendsLayer.setMap(googleMap);
            friendsLayer.resetMarkers();
        }

        // The location dot is turned on only when both fine and coarse location are granted; the
        // location button and the other controls are enabled either way.
        if (android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED &&
                android.support.v4.app.ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED)
            googleMap.setMyLocationEnabled(true);

        googleMap.getUiSettings().setMyLocationButtonEnabled(true);
        googleMap.getUiSettings().setCompassEnabled(true);
        googleMap.getUiSettings().setZoomControlsEnabled(true);

        if (polylines == null || polylines.size() <= 0)
            return;

        boolean polylineDrawn = false;

        for (int i = 0; i < polylines.size(); i++) {
            List<LatLng> ll = polylines.get(i);

            if (ll == null)
                continue;

            // Each route is drawn 7 pixels wide in the color at the same index; null routes are
            // skipped.
            googleMap.addPolyline(new PolylineOptions()
                    .width(7f)
                    .color(polylineColors.get(i).intValue()))
                    .setPoints(ll);
        }

        // Start (green) and end (red) markers come only from the first route, which must have at
        // least one point. Z-indexes 50 and 51 draw them above markers with a lower z-index, with
        // the end marker over the start one when the two coincide.
        if (polylines.get(0) != null &&
                polylines.get(0).size() > 0) {
            googleMap.addMarker(new MarkerOptions()
                    .position(polylines.get(0).get(0))
                    .zIndex(50.0F)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

            googleMap.addMarker(new MarkerOptions()
                    .position(polylines.get(0).get(polylines.get(0).size() - 1))
                    .zIndex(51.0F)
                    .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
        }

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // Collects every point of every route; polylineDrawn records whether any point was seen.
        for (List<LatLng> ll : polylines) {
            if (ll == null)
                continue;

            for (LatLng latLng : ll) {
                boundsBuilder.include(latLng);
                polylineDrawn = true;
            }
        }

        // LatLngBounds.Builder.build throws when nothing was included, so the camera moves only
        // when at least one point exists; 50 is the padding in pixels around the bounds.
        if (polylineDrawn)
            googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 50));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Listening follows the activity's visible lifetime: it starts on each resume and stops on
        // each pause.
        if (friendsLayer != null)
            friendsLayer.startListening();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (friendsLayer != null)
            friendsLayer.stopListening();
    }
}
