/*
 * Exercises SensorScanner against Robolectric's Bluetooth shadows and holds the helpers the other
 * sensor tests call. A test advertises a device, starts the scan, lets accept() answer the GATT
 * connection the scanner opened, then pushes notifications with measure(). The scanner's listener
 * records each found device and every reading, and its stop callback counts stops. The helpers
 * must run in that order, because accept() and measure() use the first GATT already opened on the
 * device. RateCounter is also tested directly for its rate, decay and reset rules.
 */
package com.garvetec.beacon.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Looper;

import com.garvetec.beacon.device.scan.SensorScanner;
import com.garvetec.beacon.device.scan.sensor.RateCounter;
import com.garvetec.beacon.device.scan.sensor.Sensor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BLE sensors: the scan finds heart-rate and cadence sensors, connects over GATT and enables their
 * notifications, and turns heart-rate and cadence measurements into readings. The sensors are
 * Robolectric's Bluetooth shadows; helpers here are shared by the other sensor tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SensorScannerTest {

    /** Makes a sensor near by advertise its service, as the LE scanner reports it when a scan starts. */
    public static BluetoothDevice advertise(String address, UUID service) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName("Sensor " + address);
        // Bluetooth base UUIDs keep the 16-bit short id in the low half of the top 32 bits, so
        // 0000180f-... gives 0x180f.
        int id = (int) (service.getMostSignificantBits() >>> 32);
        // One advertising structure: length 3, type 3 (complete list of 16-bit service UUIDs),
        // then the id little-endian, so 0x180f becomes 0x0f, 0x18.
        ScanRecord record = ScanRecord.parseFromBytes(new byte[]{3, 3, (byte) id, (byte) (id >> 8)});
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, -60, 0));
        return device;
    }

    public static UUID serviceOf(Sensor.Type type) {
        return Sensor.sensorInfos.get(type).serviceUuid;
    }

    /** The sensor answers the connection the scanner opened: connected, its service with a measurement and CCCD. */
    public static BluetoothGattCharacteristic accept(BluetoothDevice device, Sensor.Type type) {
        // Takes the first GATT the scanner opened. The scan must already have connected to this
        // device, or get(0) throws on the empty list.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(serviceOf(type), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // Uses the standard CSC Measurement characteristic (0x2a5b) for cadence, and Heart Rate
        // Measurement (0x2a37) for any other type.
        UUID measurement = UUID.fromString(type == Sensor.Type.CADENCE
                ? "00002a5b-0000-1000-8000-00805f9b34fb" : "00002a37-0000-1000-8000-00805f9b34fb");
        BluetoothGattCharacteristic characteristic =
                new BluetoothGattCharacteristic(measurement, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The descriptor UUID comes from the scanner's own table, so the notification-enable write
        // the scanner makes finds this descriptor.
        characteristic.addDescriptor(new BluetoothGattDescriptor(Sensor.sensorInfos.get(type).descriptorUuid,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        // Service discovery on this GATT will now return this service.
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the connection through the scanner's GATT callback. The found-device and CCCD
        // assertions made after accept() depend on the scanner reacting to it.
        shadowOf(gatt).notifyConnection(device.getAddress());
        return characteristic;
    }

    /** A notification of the measurement, as the Bluetooth stack delivers it. */
    public static void measure(BluetoothDevice device, BluetoothGattCharacteristic characteristic, int... bytes) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        byte[] value = new byte[bytes.length];
        // The cast keeps the low 8 bits, so callers can write 0xfb and get the signed byte -5.
        for (int i = 0; i < bytes.length; i++) value[i] = (byte) bytes[i];
        // Also stored on the characteristic, so code that reads getValue() rather than the
        // callback's array sees the same bytes.
        characteristic.setValue(value);
        // Calls the three-argument notification callback directly, as the stack would; no GATT
        // operation is involved.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic, value);
    }

    /**
     * Devices passed to onDeviceFound, in order.
     */
    private final List<BeaconDevice> found = new ArrayList<>();
    /**
     * One entry per onDeviceUpdated call, holding the reading at that moment; a null entry means
     * the reading was cleared.
     */
    private final List<Integer> readings = new ArrayList<>();
    /**
     * Counts calls of the stop callback given to the scanner.
     */
    private int stops = 0;
    private SensorScanner scanner;

    @Before
    public void setUp() {
        // JUnit makes a new instance for each test, so the lists and counter start empty, and the
        // scanner is built here against them.
        scanner = new SensorScanner(RuntimeEnvironment.getApplication(), new SensorScanner.SensorListener() {
            @Override
            public void onDeviceFound(BeaconDevice device) {
                found.add(device);
            }

            @Override
            public void onDeviceUpdated(BeaconDevice device) {
                readings.add(device.getReading());
            }
        }, () -> stops++, true);
    }

    /**
     * Advertises, scans and accepts in the required order, and returns the measurement
     * characteristic.
     */
    private BluetoothGattCharacteristic connect(String address, Sensor.Type type) {
        BluetoothDevice device = advertise(address, serviceOf(type));
        scanner.startScan(null);
        return accept(device, type);
    }

    @Test
    public void scanConnectsToFoundSensorsAndEnablesTheirNotifications() {
        BluetoothDevice sensor = advertise("00:11:22:33:44:55", serviceOf(Sensor.Type.HEARTH_RATE));
        // This device advertises a service outside the sensor types, and the scan must not connect
        // to it.
        BluetoothDevice other = advertise("00:11:22:33:44:66", UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"));
        scanner.startScan(null);

        assertTrue(shadowOf(other).getBluetoothGatts().isEmpty());
        assertEquals(1, shadowOf(sensor).getBluetoothGatts().size());
        accept(sensor, Sensor.Type.HEARTH_RATE);
        BluetoothGatt gatt = shadowOf(sensor).getBluetoothGatts().get(0);
        assertEquals(1, found.size());
        // Equality relies on BeaconDevice.equals. The expected name is null, although advertise()
        // named the shadow device.
        assertEquals(new BeaconDevice(null, "00:11:22:33:44:55", Sensor.Type.HEARTH_RATE), found.get(0));
        // The last GATT write is the enable-notification value, so the scanner wrote the CCCD
        // after discovery.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());

        // a lost connection clears the reading
        shadowOf(sensor).simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(1, readings.size());
        assertNull(readings.get(0));

        // Bluetooth turned off ends the scan and its connections
        int stopsBefore = stops;
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        // Delivers the queued broadcast on the main looper; the receiver has not run until the
        // looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(stopsBefore + 1, stops);
        // The GATT the scanner opened is closed when Bluetooth goes off.
        assertTrue(shadowOf(gatt).isClosed());
    }

    /** A GATT that, like a device's, refuses another operation while a read is pending. */
    @Implements(BluetoothGatt.class)
    public static class ShadowBusyGatt extends ShadowBluetoothGatt {
        /**
         * Set by the first read and never cleared by this shadow, so every descriptor write after
         * a read is refused.
         */
        private boolean reading;

        @Implementation
        protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
            reading = true;
            return true;
        }

        @Implementation
        protected boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
            // Writes made before any read reach the base shadow, which records the bytes that
            // getLatestWrittenBytes() returns.
            return !reading && super.writeDescriptor(descriptor);
        }
    }

    @Test
    @Config(shadows = ShadowBusyGatt.class)
    public void notificationsAreEnabledOnADeviceThatDoesOneOperationAtATime() {
        // Under ShadowBusyGatt, the notification write lands only if the scanner makes it before
        // starting any read.
        connect("00:11:22:33:44:55", Sensor.Type.HEARTH_RATE);
        BluetoothGatt gatt = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).getBluetoothGatts().get(0);
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void heartRateMeasurementsGiveTheRateIn8And16BitFormats() {
        BluetoothDevice sensor = advertise("00:11:22:33:44:55", serviceOf(Sensor.Type.HEARTH_RATE));
        scanner.startScan(null);
        BluetoothGattCharacteristic hr = accept(sensor, Sensor.Type.HEARTH_RATE);

        measure(sensor, hr, 0x00, 72);
        // Flags 0x01 make the rate 16-bit little-endian: 0x2c + 0x01 * 256 = 300.
        measure(sensor, hr, 0x01, 0x2c, 0x01);
        // energy expended and RR interval follow the rate
        measure(sensor, hr, 0x18, 80, 0x10, 0x00, 0x00, 0x04);
        // The same fields with the 16-bit flag: 0x012d = 301.
        measure(sensor, hr, 0x19, 0x2d, 0x01, 0x10, 0x00, 0x00, 0x04);
        // Flags alone, with no rate byte; the test expects a reading of 0.
        measure(sensor, hr, 0x00);
        assertEquals(List.of(72, 300, 80, 301, 0), readings);
    }

    @Test
    public void cadenceMeasurementsGiveCrankRevolutionsPerMinute() {
        BluetoothDevice sensor = advertise("00:11:22:33:44:77", serviceOf(Sensor.Type.CADENCE));
        scanner.startScan(null);
        BluetoothGattCharacteristic csc = accept(sensor, Sensor.Type.CADENCE);
        assertEquals(Sensor.Type.CADENCE, found.get(0).getSensorType());

        // crank data only: revolutions, then event time in 1/1024 s
        measure(sensor, csc, 0x02, 0xfb, 0xff, 0x00, 0xf8);
        measure(sensor, csc, 0x02, 0xfd, 0xff, 0x00, 0xfc);
        // both counters wrap: 65533 -> 1 is 4 revolutions, 0xfc00 -> 0x0400 is 2048 ticks
        measure(sensor, csc, 0x02, 0x01, 0x00, 0x00, 0x04);
        // wheel data first moves the crank data to offset 7
        measure(sensor, csc, 0x03, 9, 9, 9, 9, 9, 9, 0x04, 0x00, 0x00, 0x0c);
        assertEquals(List.of(0, 0, 120, 90), readings);
    }

    @Test
    @Config(instrumentedPackages = "com.garvetec.beacon.device.scan.sensor")
    public void rateCounterKeepsDecaysAndDropsTheRateWhenTheCountStops() {
        RateCounter counter = new RateCounter();
        // Revolutions 10 at event time 0, in 1/1024 s units; the first two updates return 0.
        assertEquals(0, counter.update(10, 0));
        assertEquals(0, counter.update(12, 1024));
        // 2 revolutions per 1024 ticks (one second) is 120 rpm.
        assertEquals(120, counter.update(14, 2048));
        // the same event time keeps the last rate
        assertEquals(120, counter.update(15, 2048));

        // no new revolution: the last rate holds for less than one revolution's time, then decays
        idle(100);
        // 100 ms after the last new revolution. At 120 rpm one revolution takes 500 ms, so the
        // rate still holds.
        assertEquals(120, counter.update(15, 2048));
        idle(500);
        // 600 ms have now passed, more than 500 ms, and the decayed value is 180000 / 1600 = 112
        // by integer division.
        assertEquals(60000 * 3 / (600 + 1000), counter.update(15, 2048));
        // with no sample in the last 5 s the rate drops to 0 and restarts from new samples
        idle(4500);
        // 100 + 500 + 4500 = 5100 ms since the last new sample, past the 5 s limit.
        assertEquals(0, counter.update(15, 2048));
        assertEquals(0, counter.update(16, 3072));
        // One revolution in 1024 ticks is 60 rpm.
        assertEquals(60, counter.update(17, 4096));
    }

    private static void idle(long millis) {
        // Runs main-looper tasks while moving Robolectric's clock forward by the given time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
