/*
 * Shows one ride, passed as a Parcelable extra, and offers three actions on it. Share hands the
 * ride's link to the system chooser. Map starts FullscreenMapActivity with a one-element polyline
 * list and a matching one-element color list. Delete posts the ride's id through this activity's
 * Volley queue. Only a successful delete sets a result and finishes; a failed one logs, re-enables
 * the button and shows a toast.
 */
package com.garvetec.beacon.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.rides.Ride;
import com.garvetec.beacon.util.AuthHeaders;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Details of one ride (extra "ride"), with share, map and delete. A delete returns RESULT_OK so
 * RidesFragment reloads its list.
 */
public class RideActivity extends AppCompatActivity {
    /**
     * Read once in onCreate; every action uses it afterwards.
     */
    private Ride ride;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ride);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        requestQueue = Volley.newRequestQueue(this);
        ride = getIntent().getParcelableExtra("ride");

        // Formatted as RideViewHolder formats the list rows.
        Calendar calendar = Calendar.getInstance(Locale.getDefault());
        // The stored start time is in seconds and is scaled to milliseconds for Calendar, so
        // 1500000000 becomes 1500000000000.
        calendar.setTimeInMillis(ride.getStartedAt() * 1000);
        ((TextView) findViewById(R.id.date)).setText(DateFormat.format("dd-MM-yyyy HH:mm", calendar).toString());
        ((TextView) findViewById(R.id.routeName)).setText(ride.getRouteName());
        ((TextView) findViewById(R.id.distance)).setText(DeviceHelper.formatMeasure(
                this, DeviceHelper.DistanceUnit.DISTANCE, "%.1f", (float) ride.getDistance()));
        ((TextView) findViewById(R.id.duration)).setText(DeviceHelper.formatDuration(ride.getTime()));
        ((TextView) findViewById(R.id.averageSpeed)).setText(DeviceHelper.formatMeasure(
                this, DeviceHelper.DistanceUnit.SPEED, "%.1f", (float) ride.getAverageSpeed()));

        findViewById(R.id.share).setOnClickListener(this::shareRide);
        findViewById(R.id.map).setOnClickListener(this::openMap);
        findViewById(R.id.delete).setOnClickListener(this::deleteRide);
    }

    private void shareRide(View view) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, ride.getLink());
        // A null title leaves the chooser's heading to the system.
        startActivity(Intent.createChooser(intent, null));
    }

    private void openMap(View view) {
        // The two lists are passed in parallel with one entry each, pairing this ride's polyline
        // with the accent color.
        ArrayList<String> polylines = new ArrayList<>();
        polylines.add(ride.getPolyline());
        ArrayList<Integer> colors = new ArrayList<>();
        colors.add(ContextCompat.getColor(this, R.color.colorAccent));

        Intent intent = new Intent(this, FullscreenMapActivity.class);
        intent.putStringArrayListExtra("polylines", polylines);
        intent.putIntegerArrayListExtra("colors", colors);
        startActivity(intent);
    }

    /**
     * Uses the bulk-delete endpoint of RidesFragment with this ride's id alone.
     */
    private void deleteRide(View view) {
        JSONObject body = new JSONObject();
        try {
            // The body takes the form {"ids":[id]}. If put throws, the error is printed and no
            // request is sent.
            body.put("ids", new JSONArray().put(ride.getId()));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }

        // The button stays disabled while the request is pending, so the ride is not sent twice.
        view.setEnabled(false);

        // getHeaders is overridden so the request carries the account's auth headers.
        requestQueue.add(new JsonObjectRequest(
                Request.Method.POST,
                DeviceHelper.getApiUrl(this, R.string.ride_delete_url),
                body,
                this::onDeleted,
                error -> onDeleteError(view, error)) {
            @Override
            public Map<String, String> getHeaders() {
                return AuthHeaders.getAuthHeaders(RideActivity.this);
            }
        });
    }

    /**
     * The response body is not read; any success answer counts as deleted.
     */
    private void onDeleted(JSONObject response) {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * String.valueOf turns a null error message into the text "null" before it reaches Log.e.
     */
    private void onDeleteError(View view, VolleyError volleyError) {
        Log.e(RideActivity.class.getName(), String.valueOf(volleyError.getMessage()));
        // Re-enabled so the user can try the delete again.
        view.setEnabled(true);
        Toast.makeText(this, R.string.ride_activity_could_not_delete, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up in the action bar acts as Back, so no result is set unless a delete already finished
        // the activity.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
