/*
 * Decodes a cycling speed and cadence measurement, reads the crank revolution count and its event
 * time, and feeds them to its own RateCounter to get crank revolutions per minute. The counter
 * keeps its history between calls, so each result depends on earlier calls on the same instance.
 */
package com.garvetec.beacon.device.scan.sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class CadenceSensor extends Sensor {
    private static final String TAG = CadenceSensor.class.getName();

    private final RateCounter rateCounter = new RateCounter();

    public Type getType()
    {
        return Type.CADENCE;
    }

    public Integer parse(String prefix, BluetoothGattCharacteristic characteristic)
    {
        int flags = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        boolean wheelRevPresent = (flags & 1) != 0;
        boolean crankRevPresent = (flags & 2) != 0;

        int index = 1;  //start of data

        int wheelRevolutions = -1;
        int wheelRevolutionsTime = -1;
        if (wheelRevPresent)
        {
            // Wheel revolutions	uint32
            wheelRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT32, 1);
            // Wheel event time uint16, units of 1/1024 seconds
            wheelRevolutionsTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, 5);
            // Wheel data takes six bytes (uint32 count at 1, uint16 time at 5), so crank data then
            // starts at 7; with flags 0x02 it starts at 1, with flags 0x03 at 7.
            index = 7;
        }

        int crankRevolutions = -1;
        int crankRevolutionsTime = -1;
        if (crankRevPresent)
        {
            // CrankRevolutions	uint16
            crankRevolutions = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
            index += 2;
            // Crank Revolutions Time	uint16  units of seconds/1024
            crankRevolutionsTime = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, index);
        }

        // When the crank bit is clear both values stay -1 and are still passed to the counter.
        int crankRate = rateCounter.update(crankRevolutions, crankRevolutionsTime);

        Log.i(TAG, prefix + "Crank revolution time: " + crankRevolutionsTime + "\n"
                + "Crank revolutions: " + crankRevolutions + "\n"
                + "Crank: " + crankRate);

        // The counter turns count and time deltas into a per-minute rate: 2 revolutions over 1024
        // time units (one second) give 120.
        return crankRate;
    }
}
