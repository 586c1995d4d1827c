/*
 * Lets the user place one circle on a Google map and returns its centre and the typed radius as a
 * SharedAccount.PrivacyZone. onCreate seeds center and the radius field from the incoming extra
 * and asks for the map asynchronously. onMapReady then installs the tap listener and, when a
 * centre was seeded, draws it and zooms to it. showZone is the one place that moves center and the
 * circle, and confirm reads center and getRadius() at the moment of the click.
 */
package com.garvetec.beacon.activities.sharedaccounts;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;

/**
 * Picks a privacy zone: a tap on the map sets its centre, the field its radius in metres. Confirm
 * returns RESULT_OK with the zone under "privacy-zone"; the optional input extra of the same name
 * is shown first.
 */
public class PrivacyZoneSelectorActivity extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Read on every tap and again on confirm; no text listener is set on it, so typing alone does
     * not redraw the circle.
     */
    private EditText radiusField;
    /**
     * Set either from the input extra in onCreate or by showZone, and it is the centre confirm
     * sends back.
     */
    private LatLng center = null;
    /**
     * Created on the first showZone call, because a circle can only be added once the GoogleMap
     * exists; later calls move and resize this one instead of adding another.
     */
    private Circle circle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_zone_selector);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        radiusField = findViewById(R.id.radius);

        // Absent when no zone is passed in; then the field stays empty and nothing is drawn until
        // the first tap.
        SharedAccount.PrivacyZone zone = getIntent().getParcelableExtra("privacy-zone");
        if (zone != null) {
            center = new LatLng(zone.getLatitude(), zone.getLongitude());
            // A zone of radius 500, for example, fills the field with "500", which getRadius
            // parses back to 500.
            radiusField.setText(String.valueOf(zone.getRadius()));
        }

        findViewById(R.id.confirm).setOnClickListener(this::confirm);

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Each tap replaces the centre and re-reads the radius field, so a retyped radius shows on
        // the next tap.
        googleMap.setOnMapClickListener(latLng -> showZone(googleMap, latLng));

        // Only an incoming zone can have set center by now, since taps are handled only from the
        // listener installed just above.
        if (center != null) {
            showZone(googleMap, center);
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 14f));
        }
    }

    private void showZone(GoogleMap googleMap, LatLng latLng) {
        center = latLng;

        if (circle == null) {
            circle = googleMap.addCircle(new CircleOptions().center(latLng).radius(getRadius()));
            return;
        }

        circle.setCenter(latLng);
        circle.setRadius(getRadius());
    }

    private int getRadius() {
        // The field takes digits only (at most 6), so only an empty field needs a fallback.
        String text = radiusField.getText().toString();
        // An empty field gives 0, which is drawn and returned as is; no lower bound is applied.
        return text.isEmpty() ? 0 : Integer.parseInt(text);
    }

    private void confirm(View view) {
        // Nothing is returned until the map has been tapped.
        if (center == null)
            return;

        Intent data = new Intent();
        // The radius is read again here, so a value typed after the last tap is returned even
        // though the circle still shows the older one.
        data.putExtra("privacy-zone", new SharedAccount.PrivacyZone(center.latitude, center.longitude, getRadius()));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up arrow acts as Back, which finishes without setResult, so the caller gets
        // RESULT_CANCELED.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
