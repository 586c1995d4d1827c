package com.garvetec.beacon.device.scan;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.garvetec.beacon.device.BeaconDevice;
import com.garvetec.beacon.device.scan.ble.BleScanner;
import com.garvetec.beacon.device.scan.ble.ScannerBase;
import com.garvetec.beacon.device.scan.sensor.Sensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * A scanner that can search for supported sensors and start listening for incoming data.
 */
public class SensorScanner {
    private static final String TAG = SensorScanner.class.getName();

    private final BluetoothManager bluetoothManager;
    private final BluetoothAdapter bluetoothAdapter;
    private ScannerBase scanner = null;
    private SensorListener sensorListener = null;
    private StopListener stopListener = null;
    private Context context;
    private BroadcastReceiver receiver = null;
    /**
     * When true, the underlying scanner stopping triggers stopScan, which also closes connections
     * and notifies stopListener.
     */
    private boolean restart = false;

    /**
     * Connections are kept here so stopScan can close them. The list is only emptied in startScan.
     */
    private ArrayList<BluetoothGatt> gatts = new ArrayList<>();
    /**
     * Devices already connected to or attempted, so a device found both as connected and by scan
     * is connected only once.
     */
    private ArrayList<BluetoothDevice> seenDevices = new ArrayList<>();

    /**
     * Creates a scanner with a listener which will be provided incoming readings.
     * @param sensorListener the listener to notify when a reading is received
     * @param restart whether stopScan is called when the underlying scan stops
     */
    public SensorScanner(Context context, SensorListener sensorListener, boolean restart) {
        this.context = context;
        this.sensorListener = sensorListener;

        // get a bluetooth adapter
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        this.restart = restart;
    }

    /**
     * Creates a scanner with a listener which will be provided incoming readings.
     * @param sensorListener the listener to notify when a reading is received
     * @param stopListener the listener to notify when scanning stops
     */
    public SensorScanner(Context context, SensorListener sensorListener, StopListener stopListener,
                         boolean restart) {
        this(context, sensorListener, restart);
        this.stopListener = stopListener;
    }

    //region BLUETOOTH HELPERS
    /**
     * Attempts to enable bluetooth on the given activity, using 'requestCode' to start a new
     * Activity with intent REQUEST_ENABLE.
     * @param activity the activity to return the result to, and to enable bluetooth on
     * @param requestCode the request code to use
     * @return true if bluetooth was already enabled, false otherwise
     */
    public static boolean enableBluetooth(Activity activity, int requestCode) {
        BluetoothManager manager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();

        // A null adapter also leads to the enable request. The result comes back through
        // onActivityResult with requestCode.
        if (adapter == null || !adapter.isEnabled()) {
            // attempt to enable bluetooth
            Intent enableBluetooth =
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBluetooth, requestCode);
            return false;
        }

        return true;
    }

    /**
     * Attempts to enable bluetooth on the given fragment, using 'requestCode' to start a new
     * Activity with intent REQUEST_ENABLE.
     * @param fragment the fragment to return the result to, and to enable bluetooth on
     * @param requestCode the request code to use
     * @return true if bluetooth was already enabled, false otherwise
     */
    public static boolean enableBluetooth(Fragment fragment, int requestCode) {
        BluetoothManager manager =
                (BluetoothManager) fragment.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager.getAdapter();

        if (adapter == null || !adapter.isEnabled()) {
            // attempt to enable bluetooth
            Intent enableBluetooth =
                    new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            fragment.startActivityForResult(enableBluetooth, requestCode);
            return false;
        }

        return true;
    }
    //endregion

    //region SCANNER
    public void startScan(ArrayList<BeaconDevice> devices) {
        // The previous scan, its connections and its receiver are torn down first, so the receiver
        // is never registered twice. This also calls stopListener.
        stopScan();

        // Cleared only after stopScan has closed the old connections, so none are left open and
        // unreferenced.
        gatts.clear();
        seenDevices.clear();

        // first, get all connected devices and connect to them
        Log.i(TAG, "Searching for connected devices..");
        // Devices already connected over GATT are connected directly here without autoConnect, and
        // get the same callback as devices found by the scan.
        for (BluetoothDevice device : bluetoothManager.getConnectedDevices(BluetoothProfile
                                                                                   .GATT)) {
            if (isNewDevice(device)) {
                Log.i(TAG, "Found connected device\n" +
                           "Address: " + device.getAddress() + "\n" +
                           "Name: " + device.getName());
                BluetoothGatt gatt = device.connectGatt(context,
                                                        false,
                                                        createGattCallback(device, true, null));
                gatts.add(gatt);
            }
        }

        Log.i(TAG, "Searching for devices..");

        // BleScanner is only used from Lollipop on. Below that, only devices already connected are
        // reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            scanner = new BleScanner(bluetoothAdapter, scanListener);
            scanner.startScan(devices);
        }
        else {
            Log.w(TAG, "Not starting bluetooth since the build version is too low.");
        }

        // stop the scan if bluetooth is turned off
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing extra reads as ERROR and is ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE,
                                                     BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_TURNING_OFF ||
                    state == BluetoothAdapter.STATE_OFF) {
                    stopScan();
                }
            }
        };
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
    }

    public void stopScan() {
        if (scanner != null) {
            Log.d(TAG, "Stopping scan..");
            scanner.stopScan();
        }

        // The list is not emptied here, so calling stopScan again closes the same objects again.
        for (BluetoothGatt gatt : gatts) {
            Log.d(TAG, "Stopping connection to " + gatt.getDevice().getAddress() +
                       ", " + gatt.getDevice().getName() + "..");
            gatt.close();
            gatt.disconnect();
        }

        if (stopListener != null) {
            stopListener.onScanStopped();
        }

        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }
    }

    private boolean isNewDevice(BluetoothDevice device) {
        // Matching relies on BluetoothDevice equality rather than object identity.
        if (seenDevices.contains(device)) {
            return false;
        }
        seenDevices.add(device);
        return true;
    }
    //endregion

    //region HELPERS
    private BluetoothGattCallback createGattCallback(final BluetoothDevice device,
                                                     final boolean discover,
                                                     final BeaconDevice beaconDevice) {
        // Log prefix of the form "[<address>, <name>] ", formatted with a fixed locale.
        final String prefix = String.format(Locale.US, "[%s, %s] ",
                                            device.getAddress(),
                                            device.getName());
        // single-element holders so the callback below can replace their contents
        final Sensor[] sensors = {null};
        // Starts as null from both call sites and is built on service discovery. It is then kept
        // for later reconnects through this same callback.
        final BeaconDevice[] beacons = {beaconDevice};

        return new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                super.onConnectionStateChange(gatt, status, newState);

                switch (newState) {
                    case BluetoothGatt.STATE_CONNECTED:
                        Log.i(TAG, prefix + "Device connected.");

                        // Services must be discovered before any characteristic can be read. The
                        // result arrives in onServicesDiscovered.
                        boolean discovering = gatt.discoverServices();
                        Log.i(TAG, prefix + "Discover? " + discovering);

                        break;

                    case BluetoothGatt.STATE_DISCONNECTED:
                        Log.i(TAG, prefix + "Device disconnected.");

                        // On disconnect the reading is cleared so the listener can show the device
                        // as having no value. Nothing is reported before the beacon exists.
                        if (beacons[0] != null) {
                            beacons[0].setReading(null);
                            sensorListener.onDeviceUpdated(beacons[0]);
                        }
                        break;
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                super.onServicesDiscovered(gatt, status);

                List<BluetoothGattService> services = gatt.getServices();
                String output = "Found " + services.size() + " services:\n";

                BluetoothGattService foundService = null;
                // Services are matched by UUID string against every known sensor type. If several
                // match, the last match sets the sensor and service, and onDeviceFound fires for
                // each match.
                for (BluetoothGattService service : services) {
                    output += " - " + service.getUuid();
                    for (Map.Entry<Sensor.Type, Sensor.Info> entry : Sensor.sensorInfos.entrySet()) {
                        if (entry.getValue().serviceUuid.toString().equals(
                                service.getUuid().toString())) {
                            sensors[0] = Sensor.create(entry.getKey());
                            foundService = service;
                            output += " (" + entry.getValue().getName(context) + ")";

                            // The beacon is created only once per callback, so repeated discovery
                            // reports the same instance.
                            if (beacons[0] == null) {
                                beacons[0] = new BeaconDevice(device.getName(),
                                                              device.getAddress(),
                                                              sensors[0].getType());
                            }

                            if (discover) {
                                sensorListener.onDeviceFound(beacons[0]);
                            }
                        }
                    }
                    output += "\n";
                }

                Log.i(TAG, prefix + output);
                // Without a supported service nothing is read or subscribed to, and the sensor
                // stays null.
                if (foundService == null) return;
                Log.i(TAG, prefix + "Connecting to service..");
                // The first characteristic of the matched service is the one read and subscribed
                // to.
                BluetoothGattCharacteristic characteristic
                        = foundService.getCharacteristics().get(0);

                // subscribe to notifications
                for (BluetoothGattDescriptor descriptor : characteristic.getDescriptors()) {
                    Log.i(TAG, prefix + "Descriptor: " + descriptor.getUuid());

                    UUID targetDescriptor =
                            Sensor.sensorInfos.get(sensors[0].getType()).descriptorUuid;

                    if (descriptor.getUuid().toString().equals(targetDescriptor.toString())) {
                        Log.i(TAG, "Found the correct descriptor.");
                        Log.i(TAG, prefix + "Subscribing to notifications..");

                        // Notifications need both the local enable and the descriptor write to the
                        // device. Only the first matching descriptor is written.
                        gatt.setCharacteristicNotification(characteristic, true);
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        // The read waits for onDescriptorWrite: a GATT refuses a second
                        // operation while one is pending.
                        gatt.writeDescriptor(descriptor);
                        return;
                    }
                }

                gatt.readCharacteristic(characteristic);
                Log.w(TAG, "Could not find correct characteristic.");
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                                          int status) {
                gatt.readCharacteristic(descriptor.getCharacteristic());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt,
                                                BluetoothGattCharacteristic characteristic) {
                super.onCharacteristicChanged(gatt, characteristic);
                Log.d(TAG, prefix + Arrays.toString(characteristic.getValue()));

                // Notifications are only enabled after onServicesDiscovered has set both the
                // sensor and the beacon.
                beacons[0].setReading(sensors[0].parse(prefix, characteristic));

                if (sensorListener != null) {
                    sensorListener.onDeviceUpdated(beacons[0]);
                }
            }
        };
    }
    //endregion

    //region LISTENERS

    private ScannerBase.ScanListener scanListener = new ScannerBase.ScanListener() {
        @Override
        public void onDeviceFound(BluetoothDevice device) {
            if (isNewDevice(device)) {
                Log.d(TAG, "Found device: " + device.getName() + ", connecting..");
                // Unlike already-connected devices, scanned devices connect with autoConnect set
                // to true.
                BluetoothGatt newGatt =
                        device.connectGatt(context, true, createGattCallback(device, true, null));
                gatts.add(newGatt);
            }
        }

        @Override
        public void onScanStopped() {
            // With restart false, the underlying scan stopping leaves connections and the receiver
            // in place.
            if (restart) {
                stopScan();
            }
        }
    };

    //endregion

    //region INTERFACES

    public interface SensorListener {
        public void onDeviceFound(BeaconDevice device);

        public void onDeviceUpdated(BeaconDevice device);
    }

    public interface StopListener {
        public void onScanStopped();
    }

    //endregion
}
