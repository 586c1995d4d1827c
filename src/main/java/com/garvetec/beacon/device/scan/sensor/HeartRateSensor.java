/*
 * Decodes a heart rate measurement: a flags byte picks an 8 or 16 bit rate, then optional energy
 * expended and RR interval fields follow, the offset advancing past each field present. Only the
 * rate is returned; energy and the first RR interval are just logged.
 */
package com.garvetec.beacon.device.scan.sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.util.Log;

public class HeartRateSensor extends Sensor {
    private static final String TAG = HeartRateSensor.class.getName();

    public Type getType()
    {
        return Type.HEARTH_RATE;
    }

    public Integer parse(String prefix, BluetoothGattCharacteristic characteristic)
    {
        int rate = 0;
        int energy = 0;
        double rrInterval = 0.0;

        byte[] data = characteristic.getValue();
        // A value of one byte or less (flags only) skips decoding, and 0 is returned.
        if(data.length > 1) {
            int offset = 0;
            boolean HRIsUint16 = ((data[offset] & 0x01) != 0);
            boolean hasEE = ((data[offset] & 0x08) != 0);
            boolean hasRRI = ((data[offset] & 0x10) != 0);
            // Example: flags 0x18 puts an 8 bit rate at 1, energy at 2 to 3 and the RR interval at
            // 4.
            ++offset;

            if (HRIsUint16)
            {
                Integer val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                // getIntValue returns null when the field runs past the end of the value, so a
                // short packet yields 0.
                rate = val != null ? val : 0;
                offset += 2;
            }
            else
            {
                Integer val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, offset);
                rate = val != null ? val : 0;
                ++offset;
            }

            if (hasEE)
            {
                Integer val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                energy = val != null ? val : 0;
                offset += 2;
            }

            if (hasRRI)
            {
                Integer val = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT16, offset);
                if (val != null) {
                    rrInterval = val;
                    // RR arrives in 1/1024 second units and is converted to milliseconds; 512
                    // becomes 500.0.
                    rrInterval = (rrInterval / 1024.0) * 1000.0;
                }
            }
        }

        Log.i(TAG, prefix + "Hearth rate: " + rate + "\n"
                + "Energy expanded: " + energy + "\n"
                + "RRInterval: " + rrInterval);

        return rate;
    }
}
