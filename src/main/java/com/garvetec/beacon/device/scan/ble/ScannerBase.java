/*
 * Holds the adapter and listener that concrete scanners share; subclasses implement startScan and
 * stopScan and report found devices and the end of a scan through ScanListener, whose field may be
 * null.
 */
package com.garvetec.beacon.device.scan.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.garvetec.beacon.device.BeaconDevice;

import java.util.ArrayList;

public abstract class ScannerBase
{
    private BluetoothAdapter adapter;
    protected ScanListener listener = null;

    public interface ScanListener {
        void onDeviceFound(BluetoothDevice device);
        void onScanStopped();
    }

    public ScannerBase(BluetoothAdapter adapter, ScanListener listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    public abstract void startScan(ArrayList<BeaconDevice> devices);
    public abstract void stopScan();
}
