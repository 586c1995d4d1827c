/*
 * Checks that a ride started through EmitterService scans only for the sensors saved under the
 * account, and that their readings land in the service's sensor list. A heart-rate and a cadence
 * sensor are saved. A saved and an unsaved heart-rate sensor then advertise. The test accepts the
 * saved one's connection, sends a 72 bpm measurement and reads the list.
 */
package com.garvetec.beacon.device;

import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;

import com.garvetec.beacon.TestSupport;
import com.garvetec.beacon.device.scan.sensor.Sensor;
import com.garvetec.beacon.emitter.EmitterService;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A ride with saved sensors: the ride's locator (FusedEmitter) scans for the saved sensors only, and
 * their readings reach the ride's sensor list that the ride panel shows.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorRideTest {

    @Test
    public void readingsOfSavedSensorsReachTheRide() throws Exception {
        TestSupport.server();
        Application app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app);
        JSONArray saved = new JSONArray()
                .put(new BeaconDevice("HRM", "00:11:22:33:44:55", Sensor.Type.HEARTH_RATE).toJson())
                .put(new BeaconDevice("CSC", "00:11:22:33:44:77", Sensor.Type.CADENCE).toJson());
        // The saved sensors are a JSON array under "sensors" in the ACCOUNT preferences; commit()
        // writes synchronously, so they are in place before the service starts.
        app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).edit().putString("sensors", saved.toString()).commit();
        // Advertised before the service starts, because the shadow scanner hands queued results to
        // a scan when it begins. The saved cadence sensor is never advertised.
        BluetoothDevice heart = SensorScannerTest.advertise("00:11:22:33:44:55", SensorScannerTest.serviceOf(Sensor.Type.HEARTH_RATE));
        BluetoothDevice stranger = SensorScannerTest.advertise("00:11:22:33:44:66", SensorScannerTest.serviceOf(Sensor.Type.HEARTH_RATE));

        ServiceController<EmitterService> controller = Robolectric.buildService(EmitterService.class,
                new Intent(app, EmitterService.class).setAction("START_EMITTER").putExtra("notify", false));
        // The start uses startId 1; the stop in the finally block uses 2.
        EmitterService service = controller.create().startCommand(0, 1).get();
        try {
            // No GATT on the unsaved address shows that the scan connects only to saved addresses.
            assertTrue(shadowOf(stranger).getBluetoothGatts().isEmpty());
            BluetoothGattCharacteristic hr = SensorScannerTest.accept(heart, Sensor.Type.HEARTH_RATE);
            assertNull(service.getSensors().get(0).getReading());
            // Flags 0x00 mean an 8-bit rate follows, so the reading becomes 72.
            SensorScannerTest.measure(heart, hr, 0x00, 72);

            assertEquals(2, service.getSensors().size());
            assertEquals(Integer.valueOf(72), service.getSensors().get(0).getReading());
            // The cadence sensor never connected, so it is listed with no reading.
            assertNull(service.getSensors().get(1).getReading());
        } finally {
            // Stops the ride even when an assertion fails, so no running ride is left behind.
            controller.withIntent(new Intent(app, EmitterService.class).setAction("STOP_EMITTER")).startCommand(0, 2);
        }
    }
}
