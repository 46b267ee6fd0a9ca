/*
 * Plays the lock's side of a test through Robolectric's Bluetooth shadows. The device is named and
 * has the lock's own service plus a battery service, and each of their three characteristics
 * carries a notification descriptor. Tests let it advertise to the app's running scan and take the
 * app's latest GATT request with connect. They then answer writes and push notifications through
 * the callback that request registered. pick and answer act for the user on the device list and on
 * confirmation dialogs, and every step ends by idling the main looper so the work it caused has
 * already run.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.UUID;

import ble.BleServiceConstants;

/* The smart lock, a BLE device, played through Robolectric's Bluetooth shadows. */
class Lock {
    final BluetoothDevice device;
    final BluetoothGattService service = new BluetoothGattService(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattService batteryService = new BluetoothGattService(BleServiceConstants.SERVICE_BATTERY, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    final BluetoothGattCharacteristic console = characteristic(service, BleServiceConstants.CHARA_CONSOLE);
    final BluetoothGattCharacteristic lockSwitch = characteristic(service, BleServiceConstants.CHARA_SWITCH);
    final BluetoothGattCharacteristic battery = characteristic(batteryService, BleServiceConstants.CHARA_BATTERY_LV);

    Lock(String address, String name) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Lets the app's createBond call succeed.
        shadowOf(device).setCreatedBond(true);
    }

    private static BluetoothGattCharacteristic characteristic(BluetoothGattService service, UUID uuid) {
        // Write plus notify, with a Client Characteristic Configuration descriptor, so
        // BleService's notification calls find what they look for.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        ch.addDescriptor(new BluetoothGattDescriptor(BleServiceConstants.DESC_NOTIFICATION, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(ch);
        return ch;
    }

    Lock bonded() {
        // Returns this so it can be chained onto construction.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        return this;
    }

    /* The running scan sees the lock. */
    void advertise(int rssi) {
        // Every registered scan callback gets the hit; with no scan running, nothing happens.
        for (ScanCallback callback : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, rssi, 0L));
        }
        Phone.idle();
    }

    /* Taps row `position` of the open device list. */
    static void pick(MainActivity activity, int position) {
        // Finds the device list dialog by its fragment tag and clicks the row's view as a user tap
        // would.
        ListView list = Phone.dialog(activity, "Alert Dialog Fragment").getView().findViewById(R.id.list);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        Phone.idle();
    }

    /* Answers the latest question with `button` and gives the question's text. */
    static String answer(int button) {
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        String text = ((TextView) question.findViewById(android.R.id.message)).getText().toString();
        question.getButton(button).performClick();
        Phone.idle();
        return text;
    }

    /* Waits, in real time, for the app's bonding thread to bring a connection request. */
    BluetoothGatt awaitGatt() throws InterruptedException {
        // At most 50 waits of 100 ms, about five seconds, idling the main looper each time so the
        // UI work the thread posts can run. If no request arrives, gatt() throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 50 && shadowOf(device).getBluetoothGatts().isEmpty(); i++) {
            Thread.sleep(100);
            Phone.idle();
        }
        return gatt();
    }

    BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // The newest request, since each connectReq makes a new GATT.
        return gatts.get(gatts.size() - 1);
    }

    /* Takes the app's latest connection request, with `services` as its GATT table. */
    void connect(BluetoothGattService... services) {
        ShadowBluetoothGatt gatt = shadowOf(gatt());
        for (BluetoothGattService service : services) {
            // Each service is offered to discovery and its characteristics may turn notifications
            // on, and then the connection is reported to the app's callback.
            gatt.addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                gatt.allowCharacteristicNotification(ch);
            }
        }
        gatt.notifyConnection(device.getAddress());
        Phone.idle();
    }

    /* From now on the lock refuses characteristic writes: no bytes, no answer until reply(). */
    void refuseWrites() {
        shadowOf(gatt()).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
    }

    void reply(BluetoothGattCharacteristic ch, int status) {
        // Calls the app's own callback directly with the given status, as the lock's answer to a
        // write.
        shadowOf(gatt()).getGattCallback().onCharacteristicWrite(gatt(), ch, status);
        Phone.idle();
    }

    void notify(BluetoothGattCharacteristic ch, byte... value) {
        // The value is stored on the characteristic first, since BleService reads ch.getValue()
        // rather than the value passed in.
        ch.setValue(value);
        shadowOf(gatt()).getGattCallback().onCharacteristicChanged(gatt(), ch, value);
        Phone.idle();
    }

    String written() {
        // The latest bytes the app wrote, read as text in the platform charset.
        return new String(shadowOf(gatt()).getLatestWrittenBytes());
    }
}
