/*
 * Runs a time-limited Bluetooth LE scan for sensors and reports each matching device to a
 * ScanListener. startScan turns either a list of known devices or the whole sensor table into scan
 * filters, starts the platform scanner in low-latency mode and posts a 60 second timeout. The
 * timeout task stops the scan and calls onScanStopped. stopScan stops the scan and drops the
 * pending timeout, so both paths share the scanner, the callback object and the handler.
 */
package com.garvetec.beacon.device.scan.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import com.garvetec.beacon.device.BeaconDevice;
import com.garvetec.beacon.device.scan.sensor.Sensor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BleScanner extends ScannerBase {
    private static final String TAG = BleScanner.class.getName();

    private BluetoothLeScanner scanner = null;
    /**
     * Built with no Looper argument, so it binds to the thread that constructs the scanner; that
     * thread must have a Looper, and the timeout runs on it.
     */
    private Handler handler = new Handler();
    private Runnable timeoutTask = new Runnable() {

        @Override
        public void run() {
            long scanTimeoutSec = 60;

            Log.i(TAG, "Stopping scan after timeout (" + scanTimeoutSec + " seconds).");

            if (scanner != null) {
                try {
                    // The platform identifies a scan by its callback, so this must be the same
                    // object given to startScan.
                    scanner.stopScan(scanCallback);
                } catch (IllegalStateException e) {
                    // Expected behavior when the Bluetooth adapter is
                    // turned off during scan.
                }
            }
            if(listener != null) {
                listener.onScanStopped();
            }
        }
    };

    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            Log.i(TAG, "Found device\n"
                    + "Address: " + result.getDevice().getAddress() + '\n'
                    + "Name: " + result.getDevice().getName());

            Log.i(TAG, "Advertising SID: " + result.getScanRecord());

            // With default settings every matching advertisement arrives here, so the listener may
            // get the same device several times.
            if(listener != null) {
                listener.onDeviceFound(result.getDevice());
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);

            // Only logged; the listener gets no call.
            Log.e(TAG, "Scan failed, error code: " + String.valueOf(errorCode));
        }
    };


    public BleScanner(BluetoothAdapter adapter, ScanListener listener) {
        super(adapter, listener);

        // Null when Bluetooth is off at construction; startScan then only logs and returns.
        scanner = adapter.getBluetoothLeScanner();
    }

    @Override
    public void startScan(ArrayList<BeaconDevice> devices) {
        Log.i(TAG, "Starting scan!");

        ArrayList<ScanFilter> filters = new ArrayList<ScanFilter>();

        if(devices != null) {
            // Look for specific devices by address and sensor service
            for(BeaconDevice beaconDevice : devices) {
                Sensor.Info sensorInfo = Sensor.sensorInfos.get(beaconDevice.getSensorType());
                UUID serviceUuid = sensorInfo.serviceUuid;
                // A filter needs both address and service to match; the platform treats the list
                // as alternatives, so any filter matching is enough.
                filters.add(new ScanFilter.Builder()
                        .setDeviceAddress(beaconDevice.getAddress())
                        .setServiceUuid(new ParcelUuid(serviceUuid)).build());
            }
        } else {
            // Look for any sensors using sensor service (hearth rate, cadence)
            for (Map.Entry<Sensor.Type, Sensor.Info> entry : Sensor.sensorInfos.entrySet()) {
                Sensor.Info sensorInfo = entry.getValue();
                // No address here, so any device advertising a listed service matches.
                filters.add(new ScanFilter.Builder().setServiceUuid(
                        new ParcelUuid(sensorInfo.serviceUuid)).build());
            }
        }

        ScanSettings settings = new ScanSettings.Builder()
            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
            .build();

        if (scanner == null) {
            Log.e(TAG, "Scanner is null.");
            return;
        }

        scanner.startScan(filters, settings, scanCallback);
        long scanTimeoutSec = 60;
        // Posted only after the scan starts; stopScan clears it.
        handler.postDelayed(timeoutTask, scanTimeoutSec * 1000);
    }

    @Override
    public void stopScan() {
        Log.i(TAG, "Stopping scan.");

        if (scanner != null) {
            try {
                scanner.stopScan(scanCallback);
            } catch (IllegalStateException e) {
                // Expected behaviour when the Bluetooth adapter is
                // turned off during scan.
                Log.w(TAG, "Trying to stop scan while bluetooth is off.");
            }
        }

        if(handler != null) {
            // A null token removes every pending callback on this handler, which here is the
            // timeout, so it cannot fire after a manual stop.
            handler.removeCallbacksAndMessages(null);
        }
    }
}
