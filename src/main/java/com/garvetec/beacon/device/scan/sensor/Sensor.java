/*
 * Defines the known sensor types, a static table of service and descriptor UUIDs, name resources
 * and units used for scanning and display, and a factory that maps a type to its parser class.
 * Callers get a parser from create and pass characteristics to its parse method, which returns the
 * measured value.
 */
package com.garvetec.beacon.device.scan.sensor;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import com.garvetec.beacon.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public abstract class Sensor {
    public abstract Type getType();
    public abstract Integer parse(String prefix, BluetoothGattCharacteristic characteristic);

    public enum Type {
        HEARTH_RATE,
        CADENCE
    };

    public static class Info {
        public UUID serviceUuid;
        public UUID descriptorUuid;

        public String unit;
        private int nameResId;

        public Info(UUID serviceUuid, UUID descriptorUuid, int nameResId, String unit) {
            this.serviceUuid = serviceUuid;
            this.descriptorUuid = descriptorUuid;
            this.nameResId = nameResId;
            this.unit = unit;
        }

        /**
         * The name is a string resource, so it is resolved through the given Context on each call.
         */
        public String getName(Context context) {
            return context.getString(nameResId);
        }
    }

    /**
     * A type needs an entry here and in sensorInfos; create returns null for a type missing from
     * this map.
     */
    private static Map<Type, Class<? extends Sensor>> sensorClasses = new HashMap<Type, Class<? extends Sensor>>()
    {{
        put(Type.HEARTH_RATE, HeartRateSensor.class);
        put(Type.CADENCE, CadenceSensor.class);
    }};

    /**
     * Public and mutable; BleScanner reads its service UUIDs to build scan filters. Both entries
     * share the same descriptor UUID.
     */
    public static Map<Type, Info> sensorInfos = new HashMap<Type, Info>()
    {{
        put(Type.HEARTH_RATE,
                new Info(UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb"),
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        R.string.sensor_type_hearth_rate, "bpm"));
        put(Type.CADENCE,
                new Info(UUID.fromString("00001816-0000-1000-8000-00805f9b34fb"),
                        UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                        R.string.sensor_type_cadence, "rpm"));
    }};

    public static Sensor create(Type sensorType) {
        Class<? extends Sensor> sensorClass = sensorClasses.get(sensorType);
        if(sensorClass == null) return null;

        try {
            // Reflection needs a public no-argument constructor; any failure is printed and
            // becomes null, so callers must check the result.
            return sensorClass.newInstance();
        } catch(Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
