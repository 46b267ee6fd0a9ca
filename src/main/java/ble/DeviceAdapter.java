/*
 * Backs the scan list. update takes each scan hit and either adds a new ScannedDevice or refreshes
 * the stored one. getView shows the device's name, or a placeholder, above its address.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/* The scan list: one row a device, its name over its address. */
public class DeviceAdapter extends ArrayAdapter<ScannedDevice> {

    public DeviceAdapter(Context context, List<ScannedDevice> devices) {
        // ArrayAdapter fills text1 from the item; getView then overwrites it and fills text2.
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, devices);
    }

    /* Adds a device seen for the first time, or refreshes the RSSI of the listed one. */
    public void update(BluetoothDevice device, int rssi) {
        // Devices are matched by address in a linear pass, so the same lock never appears twice.
        for (int i = 0; i < getCount(); i++) {
            ScannedDevice scanned = getItem(i);
            if (scanned.getDevice().getAddress().equals(device.getAddress())) {
                scanned.mRssi = rssi;
                // Changing mRssi in place does not notify the list by itself, unlike add().
                notifyDataSetChanged();
                return;
            }
        }
        add(new ScannedDevice(device, rssi));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        BluetoothDevice device = getItem(position).getDevice();
        String name = device.getName();
        ((TextView) view.findViewById(android.R.id.text1)).setText(name != null ? name : "Unknown device");
        ((TextView) view.findViewById(android.R.id.text2)).setText(device.getAddress());
        return view;
    }
}
