package com.garvetec.beacon.device;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.garvetec.beacon.R;
import com.garvetec.beacon.device.scan.sensor.Sensor;

import java.util.ArrayList;

/**
 * An array adapter containing a list of known sensors, including their names, addresses, types,
 * and the most recent readings, if any.
 */
public class DeviceListAdapter extends ArrayAdapter<BeaconDevice> {
    /**
     * Kept to get the layout inflater when building rows.
     */
    private Activity activity;

    /**
     * Creates a new array adapter, filled with the given devices.
     * @param activity the activity this adapter is for
     * @param devices the list of devices to display
     */
    public DeviceListAdapter(Activity activity, ArrayList<BeaconDevice> devices) {
        super(activity, R.layout.list_view_sub, devices);
        this.activity = activity;
    }

    /**
     * Adds a new device to this list.
     * <p/>
     * A device is only added if there is no device yet in this list with the same address and
     * sensor type.
     * @param device the new device
     */
    public void addDevice(BeaconDevice device) {
        // Duplicates are found with BeaconDevice.equals, which compares only address and sensor
        // type. The scan is linear in the list size.
        for (int i = 0; i < getCount(); i++) {
            if (device.equals(getItem(i))) {
                return;
            }
        }

        add(device);
        notifyDataSetChanged();
    }

    /**
     * Updates an existing device
     * @param device the device to be updated
     */
    public void updateDevice(BeaconDevice device) {
        // Only the reading is copied into the listed instance, because the argument may be a
        // different object. If nothing matches, the list is unchanged but still refreshed.
        for (int i = 0; i < getCount(); i++) {
            if (device.equals(getItem(i))) {
                getItem(i).setReading(device.getReading());
                break;
            }
        }

        notifyDataSetChanged();
    }

    public boolean containsDevice(BeaconDevice device) {
        for (int i = 0; i < getCount(); i++) {
            if (device.equals(getItem(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return a list of devices known to this adapter
     */
    public ArrayList<BeaconDevice> getDevices() {
        // A new list holding the same device instances, so changing a device affects the adapter's
        // copy.
        ArrayList<BeaconDevice> devices = new ArrayList<>();
        for (int i = 0; i < getCount(); i++) {
            devices.add(getItem(i));
        }
        return devices;
    }

    //region ADAPTER BASE METHODS
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // Rows are inflated only when no recycled view is given. The holder stored in the tag
        // means findViewById runs once per row view.
        if (convertView == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            rowView = inflater.inflate(R.layout.list_view_sub, null);

            // configure view holder
            ViewHolder holder = new ViewHolder();
            holder.labelView = rowView.findViewById(R.id.label);
            holder.subLabelView = rowView.findViewById(R.id.subLabel);
            holder.valueView = rowView.findViewById(R.id.value);
            rowView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) rowView.getTag();
        BeaconDevice device = getItem(position);

        holder.labelView.setText(device.getName());
        holder.subLabelView.setText(device.getAddress());
        // A missing reading shows as "-", and the unit is always appended: a reading of 21 becomes
        // "21 " plus the unit. Every sensor type needs an entry in sensorInfos.
        String readingText = device.getReading() == null ? "-" : device.getReading().toString();
        readingText += " " + Sensor.sensorInfos.get(device.getSensorType()).unit;
        holder.valueView.setText(readingText);

        return rowView;
    }

    //endregion

    //region HELPER CLASSES
    static class ViewHolder {
        private TextView labelView;
        private TextView subLabelView;
        private TextView valueView;
    }
    //endregion
}
