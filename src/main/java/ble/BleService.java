/*
 * Keeps a single GATT connection to a lock and turns its events into app-wide broadcasts that
 * screens listen for. A caller runs connectReq, waits for BLE_CONNECTED and then
 * BLE_SERVICE_DISCOVERED_SOS, and only then can getCharacteristicByUuid return the lock's
 * characteristics for writeCharacteristic and the notification calls. Those calls only queue a
 * request. Each outcome comes back through mGattCallback as a BLE_CHAR_W_, BLE_DESC_W_ or
 * BLE_CHAR_N_ broadcast named after the characteristic, with its bytes as uppercase hex. mGatt and
 * mStatus are shared by the request methods and the callback, and closeGatt is the one place that
 * clears them together.
 */
package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * The link to one lock over GATT. Every event goes out as an app-wide broadcast named
 * "jp.co.toshiba.semicon.sapp01.BLE_...", with the data as a hex string in EXTRA_DATA.
 */
public class BleService {
    private static final String ACTION = "jp.co.toshiba.semicon.sapp01.";
    private static final String EXTRA_DATA = ACTION + "EXTRA_DATA";
    /**
     * Set on every connectReq from the device's name, which can be null; being static, it holds
     * the last device asked for.
     */
    public static String sDeviceName;
    private final Context mContext;
    /**
     * Broadcasts are posted here so they leave from the main thread in the order the events
     * happened.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final BluetoothAdapter mBtAdapter;
    private BluetoothGatt mGatt;
    /**
     * Only DISCONNECTED, CONNECTING and CONNECTED are ever stored here.
     */
    private int mStatus = BluetoothProfile.STATE_DISCONNECTED;
    /**
     * Tells the disconnect callback whether the drop was asked for (BLE_DISCONNECTED) or was a
     * link loss (BLE_DISCONNECTED_LL); every connectReq clears it.
     */
    private boolean mDisconnectRequested;

    public BleService(Context context) {
        mContext = context;
        mBtAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    public BluetoothAdapter getBtAdapter() {
        return mBtAdapter;
    }

    /* One of BluetoothProfile.STATE_* */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Returns false without touching state when there is no adapter or checkBluetoothAddress
     * rejects the address, such as one with non-hex digits. True means only that the request was
     * made; the outcome arrives as BLE_CONNECTED or a disconnect broadcast. Any earlier GATT is
     * closed first, so at most one link is held.
     */
    public boolean connectReq(String address) {
        if (mBtAdapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (mGatt != null) {
            mGatt.close();
        }
        BluetoothDevice device = mBtAdapter.getRemoteDevice(address);
        sDeviceName = device.getName();
        mDisconnectRequested = false;
        mStatus = BluetoothProfile.STATE_CONNECTING;
        // autoConnect false asks for a direct attempt now rather than a background wait for the
        // device to appear.
        mGatt = device.connectGatt(mContext, false, mGattCallback);
        return true;
    }

    /* Drops the link; a connection still pending is given up without a broadcast. */
    public boolean disconnectReq() {
        if (mGatt == null) {
            return false;
        }
        // A link still connecting has no connected state to leave, so it is closed here and the
        // caller gets false.
        if (mStatus != BluetoothProfile.STATE_CONNECTED) {
            closeGatt();
            return false;
        }
        // The flag is set before disconnect() so the callback reports BLE_DISCONNECTED; that
        // callback also closes the GATT.
        mDisconnectRequested = true;
        mGatt.disconnect();
        return true;
    }

    public BluetoothGattCharacteristic getCharacteristicByUuid(UUID service, UUID chara) {
        // Null before service discovery has finished, while disconnected, or when the lock lacks
        // the service or characteristic.
        BluetoothGattService gattService = mGatt == null ? null : mGatt.getService(service);
        return gattService == null ? null : gattService.getCharacteristic(chara);
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic ch) {
        // True only means the write was queued; the lock's answer comes as BLE_CHAR_W_ plus the
        // characteristic's name.
        return mGatt != null && mGatt.writeCharacteristic(ch);
    }

    public boolean enableNotification(BluetoothGattCharacteristic ch) {
        return setNotification(ch, true, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
    }

    public boolean disableNotificationIndication(BluetoothGattCharacteristic ch) {
        return setNotification(ch, false, BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
    }

    /**
     * Notifications need both steps: setCharacteristicNotification only makes this side deliver
     * them, and writing the configuration descriptor tells the lock to send them. A characteristic
     * without that descriptor gets false and nothing is written. The written value comes back as
     * BLE_DESC_W_, for example 0100 when enabling and 0000 when disabling.
     */
    private boolean setNotification(BluetoothGattCharacteristic ch, boolean enable, byte[] value) {
        BluetoothGattDescriptor descriptor = ch.getDescriptor(BleServiceConstants.DESC_NOTIFICATION);
        if (mGatt == null || descriptor == null || !mGatt.setCharacteristicNotification(ch, enable)) {
            return false;
        }
        descriptor.setValue(value);
        return mGatt.writeDescriptor(descriptor);
    }

    public static byte[] hexStringToBinary(String hex) {
        // Two hex digits per byte, in either case: "3132" gives {0x31, 0x32}. An odd-length string
        // drops its last digit, and a non-hex pair throws NumberFormatException.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String binaryToHexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            // %02X prints a Byte as its unsigned value, so (byte) 0xFF gives "FF" and 0x0A gives
            // "0A"; an empty array gives an empty string.
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    private void closeGatt() {
        // Callers must already have checked that mGatt is not null.
        mGatt.close();
        mGatt = null;
        mStatus = BluetoothProfile.STATE_DISCONNECTED;
    }

    /* The name the screens' actions give a characteristic, or null for one they don't know. */
    private static String nameOf(BluetoothGattCharacteristic ch) {
        UUID uuid = ch.getUuid();
        if (uuid.equals(BleServiceConstants.CHARA_CONSOLE)) return "CONSOLE";
        if (uuid.equals(BleServiceConstants.CHARA_SWITCH)) return "SWITCH";
        if (uuid.equals(BleServiceConstants.CHARA_BATTERY_LV)) return "BATTERY_LV";
        return null;
    }

    /* Sent from the main thread's queue, after what runs there now: a screen that stops
       listening in onPause does not get the disconnect that its onPause asked for. */
    private void broadcast(String action, byte[] data) {
        // The hex text is made now, on the callback's thread, so a later change to the
        // characteristic's value cannot alter what is sent; null data means no EXTRA_DATA at all.
        final Intent intent = new Intent(ACTION + action);
        if (data != null) {
            intent.putExtra(EXTRA_DATA, binaryToHexString(data));
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mContext.sendBroadcast(intent);
            }
        });
    }

    private void broadcast(String prefix, BluetoothGattCharacteristic ch, byte[] data) {
        // Events for characteristics nameOf does not know are dropped; prefix BLE_CHAR_N_ with the
        // battery level gives BLE_CHAR_N_BATTERY_LV.
        String name = nameOf(ch);
        if (name != null) {
            broadcast(prefix + name, data);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status argument is not read; only the new state decides. mStatus is set before
            // discovery starts, so getStatus already reports CONNECTED when BLE_CONNECTED is
            // received.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mStatus = newState;
                broadcast("BLE_CONNECTED", null);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED && mGatt != null) {
                // Closed before the broadcast so a receiver finds getStatus DISCONNECTED; the
                // mGatt check skips a link that disconnectReq has already closed.
                closeGatt();
                broadcast(mDisconnectRequested ? "BLE_DISCONNECTED" : "BLE_DISCONNECTED_LL", null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // No broadcast goes out when discovery fails or the device lacks the lock's own
            // service.
            if (status == BluetoothGatt.GATT_SUCCESS && gatt.getService(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL) != null) {
                broadcast("BLE_SERVICE_DISCOVERED_SOS", null);
            }
        }

        /* The written value when the lock accepted it, no data when it refused. */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic ch, int status) {
            broadcast("BLE_CHAR_W_", ch, status == BluetoothGatt.GATT_SUCCESS ? ch.getValue() : null);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Reported under the owning characteristic's name, with the descriptor's value on
            // success and no data on failure.
            broadcast("BLE_DESC_W_", descriptor.getCharacteristic(), status == BluetoothGatt.GATT_SUCCESS ? descriptor.getValue() : null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic ch) {
            // Every notification from a known characteristic is forwarded with its current value.
            broadcast("BLE_CHAR_N_", ch, ch.getValue());
        }
    };
}
