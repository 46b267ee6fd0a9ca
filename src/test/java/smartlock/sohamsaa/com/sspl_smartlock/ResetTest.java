package smartlock.sohamsaa.com.sspl_smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;

import com.sohamsaa.MyClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResetTest {
    private final Lock lock = new Lock("00:11:22:33:44:55", "Lock-A").bonded();

    /* Reset picked on the sign-in screen, the lock connected and its serial 12345678 sent. */
    DialogFragment resetDialog() {
        MainActivity activity = resetPressed();
        lock.advertise(-60);
        Lock.pick(activity, 0);
        assertEquals("Connect to Lock-A?", Lock.answer(DialogInterface.BUTTON_POSITIVE));
        lock.connect(lock.service, lock.batteryService);
        assertEquals("\u0001\u0000", lock.written());
        DialogFragment dialog = Phone.dialog(activity, "Alert Dialog fragment");
        lock.notify(lock.battery, (byte) 0x12, (byte) 0x34, (byte) 0x56, (byte) 0x78);
        assertEquals("\u0000\u0000", lock.written());
        return dialog;
    }

    static void reset(DialogFragment dialog, String key) {
        SettingsTest.type(dialog, R.id.etCustomInput, key);
        SettingsTest.update(dialog);
        Lock.answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void resetWithKeyFromSerial() {
        DialogFragment dialog = resetDialog();
        String key = String.valueOf(MyClass.reset(12345678));
        reset(dialog, key);
        assertEquals("*9*" + key + "#", lock.written());
        assertEquals("Reset Success", Phone.toast());
    }

    @Test
    public void wrongKeyWritesNothing() {
        DialogFragment dialog = resetDialog();
        reset(dialog, MyClass.reset(12345678) == 1111 ? "2222" : "1111");
        assertEquals("\u0000\u0000", lock.written());
        assertEquals("Invalid Reset Key. Please check the reset key and try again", Phone.toast());
    }

    static MainActivity resetPressed() {
        MainActivity activity = Phone.start();
        Phone.click(activity, R.id.btn_settings);
        Phone.click(activity, R.id.btn_reset);
        return activity;
    }

    @Test
    public void pausedTwiceAfterResetKeepsRunning() {
        MainActivity activity = resetPressed();
        Phone.main.pause().resume().pause().resume();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginActivity);
    }

    @Test
    public void otherAppCannotOpenResetKey() throws PackageManager.NameNotFoundException {
        MainActivity activity = resetPressed();
        Phone.broadcastFromOtherApp("BLE_DESC_W_BATTERY_LV", "0100");
        assertNull(Phone.dialog(activity, "Alert Dialog fragment"));
    }

    @Test
    public void deviceListClosedStopsScanAndOpensWithBluetoothOff() {
        MainActivity activity = resetPressed();
        assertTrue(Phone.scanning());
        Phone.back(Phone.dialog(activity, "Alert Dialog Fragment"));
        assertFalse(Phone.scanning());

        Phone.bluetoothOff();
        Phone.click(activity, R.id.btn_reset);
        assertNotNull(Phone.dialog(activity, "Alert Dialog Fragment"));
    }
}
