/*
 * Drives SensorSelectorActivity under Robolectric through two flows. In the first, a scan asks for
 * Bluetooth to be enabled and then runs one LE scan that ends on its own timer. In the second,
 * list taps move sensors between the found and saved lists. Saved sensors live in the "sensors"
 * JSON array of the "ACCOUNT" shared preferences, which the second test writes before the activity
 * is built. Found sensors come from SensorScannerTest helpers that advertise a device and feed a
 * reading through its characteristic.
 */
package com.garvetec.beacon.activities;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.garvetec.beacon.DeviceHelper;
import com.garvetec.beacon.R;
import com.garvetec.beacon.device.BeaconDevice;
import com.garvetec.beacon.device.SensorScannerTest;
import com.garvetec.beacon.device.scan.sensor.Sensor;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The sensors screen: turns Bluetooth on, scans, lists what it finds beside the saved sensors, and a
 * tap saves a found sensor or removes a saved one, in the list the ride reads (DeviceHelper.getSensors).
 */
@RunWith(RobolectricTestRunner.class)
public class SensorSelectorTest {

    @Test
    public void scanTurnsBluetoothOnAndEndsAfterItsTime() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Bluetooth starts off, so the scan click must go through the enable request instead of
        // scanning at once.
        shadowOf(adapter).setEnabled(false);
        SensorSelectorActivity activity = Robolectric.buildActivity(SensorSelectorActivity.class).setup().get();
        TextView scan = activity.findViewById(R.id.scan);

        scan.performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // While the enable request is pending the scan button stays enabled; it is disabled only
        // once a scan really starts.
        assertTrue(scan.isEnabled());

        // The adapter is switched on before RESULT_OK is delivered, so Bluetooth is already on
        // when the result arrives.
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertFalse(scan.isEnabled());
        // After the grant exactly one LE scan is active.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().size());
        // Advancing the main looper by 60 seconds runs the scan's end-of-time task: the button
        // comes back and no scan remains, so the limit is at most 60 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertTrue(scan.isEnabled());
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void tapSavesAFoundSensorAndRemovesASavedOne() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the saved cadence sensor is in place before setup reads
        // the preferences.
        app.getSharedPreferences("ACCOUNT", Context.MODE_PRIVATE).edit().putString("sensors", new JSONArray()
                .put(new BeaconDevice("CSC", "00:11:22:33:44:77", Sensor.Type.CADENCE).toJson()).toString()).commit();
        BluetoothDevice heart = SensorScannerTest.advertise("00:11:22:33:44:55", SensorScannerTest.serviceOf(Sensor.Type.HEARTH_RATE));
        SensorSelectorActivity activity = Robolectric.buildActivity(SensorSelectorActivity.class).setup().get();
        ListView saved = activity.findViewById(R.id.savedSensors);
        ListView found = activity.findViewById(R.id.foundSensors);
        // The seeded sensor is the only saved row.
        assertEquals(1, saved.getAdapter().getCount());

        activity.findViewById(R.id.scan).performClick();
        BluetoothGattCharacteristic hr = SensorScannerTest.accept(heart, Sensor.Type.HEARTH_RATE);
        SensorScannerTest.measure(heart, hr, 0x00, 72);
        // Runs the work posted to the main looper, so the found list picks up the sensor and its
        // reading.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, found.getAdapter().getCount());
        // Builds the first found row through the adapter to read the value it shows; the reading
        // of 72 appears as "72 bpm".
        TextView value = found.getAdapter().getView(0, null, found).findViewById(R.id.value);
        assertEquals("72 bpm", value.getText().toString());

        // Tapping the found heart-rate sensor appends it after the seeded one, so it is at index 1
        // with a null name.
        found.performItemClick(null, 0, 0);
        List<BeaconDevice> sensors = DeviceHelper.getSensors(app);
        assertEquals(2, sensors.size());
        assertEquals(new BeaconDevice(null, "00:11:22:33:44:55", Sensor.Type.HEARTH_RATE), sensors.get(1));

        // Tapping saved row 0 removes the cadence sensor, leaving only heart rate, and the saved
        // list refreshes to one row.
        saved.performItemClick(null, 0, 0);
        sensors = DeviceHelper.getSensors(app);
        assertEquals(1, sensors.size());
        assertEquals(Sensor.Type.HEARTH_RATE, sensors.get(0).getSensorType());
        assertEquals(1, saved.getAdapter().getCount());
    }
}
