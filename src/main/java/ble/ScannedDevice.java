/*
 * Pairs a scanned device with its latest RSSI, which DeviceAdapter rewrites in place.
 */
package ble;

import android.bluetooth.BluetoothDevice;

/* A device found by the scan, with the signal strength it was last seen at. */
public class ScannedDevice {
    private final BluetoothDevice mDevice;
    /**
     * Package-private so DeviceAdapter can update it without a setter.
     */
    int mRssi;

    ScannedDevice(BluetoothDevice device, int rssi) {
        mDevice = device;
        mRssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return mDevice;
    }
}
