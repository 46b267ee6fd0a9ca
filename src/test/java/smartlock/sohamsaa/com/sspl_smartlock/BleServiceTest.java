/*
 * Drives a BleService against a simulated Lock and checks, in order, every broadcast each GATT
 * event produces. BleService posts its broadcasts to the main looper, so assertBroadcasts first
 * idles that looper, then compares and clears the recorded intents. Each call therefore sees only
 * what happened since the previous one. The single test walks the whole life of a link: rejected
 * requests, connection and discovery, writes that succeed and fail, notification setup, a
 * requested disconnect and a link loss.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ble.BleService;
import ble.BleServiceConstants;

@RunWith(RobolectricTestRunner.class)
public class BleServiceTest {

    /* The broadcasts sent since the last call, as action and EXTRA_DATA pairs. */
    static void assertBroadcasts(String... expected) {
        // Sends the broadcasts BleService has posted but not yet sent.
        Phone.idle();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<String> sent = new ArrayList<>();
        for (Intent intent : app.getBroadcastIntents()) {
            // The shared prefix is cut off so expectations read as the bare action, followed by
            // its data or null.
            sent.add(intent.getAction().replace("jp.co.toshiba.semicon.sapp01.", ""));
            sent.add(intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA"));
        }
        app.clearBroadcastIntents();
        assertEquals(Arrays.asList(expected), sent);
    }

    @Test
    public void gattEventsBecomeBroadcasts() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleService service = new BleService(RuntimeEnvironment.getApplication());
        // Not a valid address, so nothing is attempted; with no GATT the disconnect is refused
        // too.
        assertFalse(service.connectReq("XX:XX:XX:XX:EE:01"));
        assertFalse(service.disconnectReq());

        Lock lock = new Lock("00:11:22:33:44:55", "Lock-A");
        assertTrue(service.connectReq("00:11:22:33:44:55"));
        assertEquals("Lock-A", BleService.sDeviceName);
        // Services are not discovered before the lock answers, so there is no characteristic yet.
        assertNull(service.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_CONSOLE));
        lock.connect(lock.service, lock.batteryService);
        assertEquals(BluetoothProfile.STATE_CONNECTED, service.getStatus());
        assertBroadcasts("BLE_CONNECTED", null, "BLE_SERVICE_DISCOVERED_SOS", null);

        BluetoothGattCharacteristic console = service.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_CONSOLE);
        // The ASCII text 1234# comes back as 3132333423; the second, refused write reports no
        // data.
        console.setValue("1234#");
        service.writeCharacteristic(console);
        lock.refuseWrites();
        service.writeCharacteristic(console);
        lock.reply(console, BluetoothGatt.GATT_FAILURE);
        // Enabling writes 0100 to the descriptor and disabling writes 0000, and the notified bytes
        // 0x12 0x34 come back as 1234.
        service.enableNotification(lock.lockSwitch);
        service.disableNotificationIndication(lock.battery);
        lock.notify(lock.battery, (byte) 0x12, (byte) 0x34);
        assertBroadcasts("BLE_CHAR_W_CONSOLE", "3132333423", "BLE_CHAR_W_CONSOLE", null,
                "BLE_DESC_W_SWITCH", "0100", "BLE_DESC_W_BATTERY_LV", "0000", "BLE_CHAR_N_BATTERY_LV", "1234");

        assertTrue(service.disconnectReq());
        assertBroadcasts("BLE_DISCONNECTED", null);
        // The first disconnect already closed the GATT.
        assertFalse(service.disconnectReq());

        service.connectReq("00:11:22:33:44:55");
        // Connected without services, so no BLE_SERVICE_DISCOVERED_SOS follows, and the
        // unrequested drop is reported as a link loss.
        lock.connect();
        shadowOf(lock.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertBroadcasts("BLE_CONNECTED", null, "BLE_DISCONNECTED_LL", null);
        assertEquals(BluetoothProfile.STATE_DISCONNECTED, service.getStatus());
    }
}
