/*
 * Exercises the unlock path with Robolectric. A PIN is generated for lock 42, the Unlock button
 * opens a scanning device list, and a lock is picked and confirmed. Once the GATT link comes up,
 * the PIN followed by '#' must be written to the lock. The tests cover an accepted write, a
 * refused write, an unbonded lock, closing the list, and a broadcast sent from another app.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothGatt;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UnlockTest {

    /* From the PIN screen of lock 42, the lock picked in the device list and Yes answered. */
    static MainActivity unlock(Lock lock) {
        MainActivity activity = PinTest.generatePin("42");
        Phone.click(activity, R.id.btn_Unlock);
        lock.advertise(-60);
        Lock.pick(activity, 0);
        assertEquals("Do you want to unlock " + lock.device.getName() + "?", Lock.answer(DialogInterface.BUTTON_POSITIVE));
        return activity;
    }

    @Test
    public void bondedLockAcceptsPin() {
        MainActivity activity = PinTest.generatePin("42");
        Phone.click(activity, R.id.btn_Unlock);
        Lock lock = new Lock("00:11:22:33:44:55", "Lock-A").bonded();
        lock.advertise(-60);
        // Lock-A advertises twice and Lock-B once, yet the list must hold two rows, so a repeated
        // address adds no row and Lock-A stays first.
        new Lock("00:11:22:33:44:66", "Lock-B").advertise(-70);
        lock.advertise(-50);
        ListAdapter rows = ((android.widget.ListView) Phone.dialog(activity, "Alert Dialog Fragment").getView().findViewById(R.id.list)).getAdapter();
        assertEquals(2, rows.getCount());
        TextView row = (TextView) rows.getView(0, null, null).findViewById(android.R.id.text1);
        assertEquals("Lock-A", row.getText().toString());
        Lock.pick(activity, 0);
        assertEquals("Do you want to unlock Lock-A?", Lock.answer(DialogInterface.BUTTON_POSITIVE));
        // Read before connecting, since the write is checked against this PIN plus '#'.
        String pin = Phone.text(activity, R.id.tv_key);

        lock.connect(lock.service);
        assertEquals(pin + "#", lock.written());
        assertTrue(ShadowToast.showedToast("Unlock Success"));
        // A success expires the key at once: the timer shows 00:00 and the title turns red with
        // the expiry text, then the link drops with a Disconnected toast.
        assertEquals("00:00", Phone.text(activity, R.id.tv_timelimit));
        TextView title = activity.findViewById(R.id.tvTitle);
        assertEquals("Key expired. Refresh to generate new key", title.getText().toString());
        assertEquals(activity.getResources().getColor(R.color.Red), title.getCurrentTextColor());
        assertEquals("Disconnected", Phone.toast());
    }

    @Test
    public void lockRefusesPin() {
        Lock lock = new Lock("00:11:22:33:44:55", "Lock-A").bonded();
        MainActivity activity = unlock(lock);
        // Set before connecting so the PIN write gets a failure answer, while the characteristic
        // still holds the PIN plus '#'.
        lock.refuseWrites();
        lock.connect(lock.service);
        assertEquals(Phone.text(activity, R.id.tv_key) + "#", lock.console.getStringValue(0));
        lock.reply(lock.console, BluetoothGatt.GATT_FAILURE);
        assertTrue(ShadowToast.showedToast("Failed to unlock"));
        assertEquals("PIN valid for the next", Phone.text(activity, R.id.tvTitle));
        // After a failure the key stays live, so a second later the countdown has not reached
        // 00:00.
        Phone.pass(1000);
        assertNotEquals("00:00", Phone.text(activity, R.id.tv_timelimit));
        assertEquals("Disconnected", Phone.toast());
    }

    @Test
    public void lockNotBondedIsBondedFirst() throws InterruptedException {
        Lock lock = new Lock("00:11:22:33:44:55", "Lock-A");
        MainActivity activity = unlock(lock);
        // No bonded() call here, so the app has to bond first; the test waits for the GATT before
        // bringing the link up.
        lock.awaitGatt();
        lock.connect(lock.service);
        assertEquals(Phone.text(activity, R.id.tv_key) + "#", lock.written());
        assertTrue(ShadowToast.showedToast("Unlock Success"));
    }

    @Test
    public void deviceListClosedStopsScanAndOpensWithBluetoothOff() {
        MainActivity activity = PinTest.generatePin("42");
        Phone.click(activity, R.id.btn_Unlock);
        assertTrue(Phone.scanning());
        Phone.back(Phone.dialog(activity, "Alert Dialog Fragment"));
        assertFalse(Phone.scanning());

        // The list must open again even with Bluetooth off.
        Phone.bluetoothOff();
        Phone.click(activity, R.id.btn_Unlock);
        assertNotNull(Phone.dialog(activity, "Alert Dialog Fragment"));
    }

    @Test
    public void otherAppCannotReportUnlock() throws PackageManager.NameNotFoundException {
        MainActivity activity = PinTest.generatePin("42");
        Phone.broadcastFromOtherApp("BLE_CHAR_W_CONSOLE", "3132");
        assertFalse(ShadowToast.showedToast("Unlock Success"));
        assertEquals("PIN valid for the next", Phone.text(activity, R.id.tvTitle));
    }
}
