/*
 * Manages the user's saved sensor list. Two DeviceListAdapter instances back the screen: one is
 * seeded from DeviceHelper.getSensors, and the other is filled by a SensorScanner that reports to
 * this activity. The scan button starts a scan once Bluetooth is on and stays disabled until the
 * scanner reports that it stopped. The scan is stopped whenever the activity pauses. Each tap
 * rewrites the whole saved list as a JSON array built from each device's toJson.
 */
package com.garvetec.beacon.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.ThemeHelper;
import com.garvetec.beacon.device.BeaconDevice;
import com.garvetec.beacon.device.DeviceListAdapter;
import com.garvetec.beacon.device.scan.SensorScanner;

import io.sentry.Sentry;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Lists the saved sensors and the sensors a scan finds. Tapping a found sensor saves it, tapping a
 * saved one removes it; the saved list is written to "sensors" in the "ACCOUNT" preferences.
 */
public class SensorSelectorActivity extends AppCompatActivity implements SensorScanner.SensorListener {
    /**
     * Holds the list that saveSensors writes; both tap handlers change it before saving.
     */
    private DeviceListAdapter savedAdapter;
    private DeviceListAdapter foundAdapter;
    private SensorScanner scanner;
    private Button scanButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this, false);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sensor_selector);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // getSensors gives null when the stored list cannot be read; the list then starts empty.
        ArrayList<BeaconDevice> sensors = DeviceHelper.getSensors(this);
        savedAdapter = new DeviceListAdapter(this, sensors == null ? new ArrayList<>() : sensors);
        foundAdapter = new DeviceListAdapter(this, new ArrayList<>());

        ListView savedList = findViewById(R.id.savedSensors);
        savedList.setAdapter(savedAdapter);
        savedList.setOnItemClickListener(this::onSavedClicked);

        ListView foundList = findViewById(R.id.foundSensors);
        foundList.setAdapter(foundAdapter);
        foundList.setOnItemClickListener(this::onFoundClicked);

        // The activity serves as both context and SensorListener, and this::onScanStopped
        // re-enables the scan button when a scan ends.
        scanner = new SensorScanner(this, this, this::onScanStopped, true);

        scanButton = findViewById(R.id.scan);
        scanButton.setOnClickListener(this::onScanClicked);
    }

    private void onScanClicked(View view) {
        // When Bluetooth is off, the scan starts once the user has turned it on (onActivityResult).
        if (SensorScanner.enableBluetooth(this, 1))
            startScan();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one passed to enableBluetooth. If the user refuses, no scan
        // starts and the button stays enabled.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK)
            startScan();
    }

    private void startScan() {
        // A null device list scans for every supported sensor type.
        scanner.startScan(null);
        // Disabled so no second scan can be started while one is running; onScanStopped enables it
        // again.
        scanButton.setEnabled(false);
    }

    private void onScanStopped() {
        scanButton.setEnabled(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scanning ends whenever the screen leaves the foreground, and it does not resume on
        // return until the button is tapped again.
        scanner.stopScan();
    }

    // Scan results arrive on Bluetooth threads.
    @Override
    public void onDeviceFound(BeaconDevice device) {
        runOnUiThread(() -> foundAdapter.addDevice(device));
    }

    @Override
    public void onDeviceUpdated(BeaconDevice device) {
        runOnUiThread(() -> {
            foundAdapter.updateDevice(device);
            // Each update goes to both adapters, so a saved sensor the scan sees is passed along
            // as well.
            savedAdapter.updateDevice(device);
        });
    }

    private void onFoundClicked(AdapterView<?> parent, View view, int position, long id) {
        // The saved list changes first and is then written out in full.
        savedAdapter.addDevice(foundAdapter.getItem(position));
        saveSensors();
    }

    private void onSavedClicked(AdapterView<?> parent, View view, int position, long id) {
        savedAdapter.remove(savedAdapter.getItem(position));
        saveSensors();
    }

    private void saveSensors() {
        JSONArray sensors = new JSONArray();
        // If any device fails to convert, the save stops and the stored list keeps its previous
        // value.
        try {
            for (BeaconDevice device : savedAdapter.getDevices())
                sensors.put(device.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
            Sentry.capture(e);
            return;
        }

        // The whole array is stored as one string, so two sensors give "[{...},{...}]"; apply
        // writes it in the background.
        getSharedPreferences("ACCOUNT", MODE_PRIVATE).edit().putString("sensors", sensors.toString()).apply();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
