package smartlock.sohamsaa.com.sspl_smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.DialogFragment;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private final Lock lock = new Lock("00:11:22:33:44:55", "Lock-A");

    static MainActivity signIn(String user, String password) {
        MainActivity activity = Phone.start();
        Phone.click(activity, R.id.btn_settings);
        ((EditText) activity.findViewById(R.id.et_userName)).setText(user);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        Phone.click(activity, R.id.btn_proceed);
        return activity;
    }

    /* Signed in with 1234, the lock picked, Yes answered and the link up. */
    MainActivity connect() {
        MainActivity activity = signIn("smartdemo", "1234");
        lock.advertise(-60);
        Lock.pick(activity, 0);
        assertEquals("Connect to Lock-A?", Lock.answer(DialogInterface.BUTTON_POSITIVE));
        return activity;
    }

    /* The lock sends its date, time and ID: 16/12/2026 09:05:30, lock 000042. */
    void sendSwitch() {
        lock.notify(lock.lockSwitch, (byte) 0x26, (byte) 0x12, (byte) 0x16, (byte) 0x09, (byte) 0x05, (byte) 0x30, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x42);
    }

    MainActivity configMode() {
        lock.bonded();
        MainActivity activity = connect();
        lock.connect(lock.service);
        sendSwitch();
        return activity;
    }

    static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getDialog().findViewById(id)).getText().toString();
    }

    static DialogFragment edit(MainActivity activity, int button) {
        Phone.click(activity, button);
        return Phone.dialog(activity, "Alert Dialog fragment");
    }

    static void type(DialogFragment dialog, int id, String text) {
        ((EditText) dialog.getDialog().findViewById(id)).setText(text);
    }

    static void update(DialogFragment dialog) {
        dialog.getDialog().findViewById(R.id.btnView_update).performClick();
        Phone.idle();
    }

    @Test
    public void signIn() {
        MainActivity activity = Phone.start();
        Phone.click(activity, R.id.btn_settings);
        assertEquals("Lock Settings", Phone.text(activity, R.id.tv_appName));
        EditText user = activity.findViewById(R.id.et_userName);
        EditText password = activity.findViewById(R.id.et_password);

        ImageView eye = activity.findViewById(R.id.iv_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        Phone.click(activity, R.id.iv_password);
        assertNull(password.getTransformationMethod());
        assertEquals(R.drawable.view, shadowOf(eye.getDrawable()).getCreatedFromResId());
        Phone.click(activity, R.id.iv_password);
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.hide, shadowOf(eye.getDrawable()).getCreatedFromResId());

        user.setText("abc");
        password.setText("12");
        Phone.click(activity, R.id.btn_proceed);
        assertNotNull(user.getError());
        assertNotNull(password.getError());

        user.setText("someone");
        password.setText("1234");
        Phone.click(activity, R.id.btn_proceed);
        assertNull(user.getError());
        assertNull(password.getError());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_errorMsg).getVisibility());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginActivity);

        user.setText("smartdemo");
        Phone.click(activity, R.id.btn_proceed);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingScreen);
        assertEquals("Config Mode", Phone.text(activity, R.id.tv_appName));
        assertEquals("1234", Phone.text(activity, R.id.tv_password_settings));
    }

    @Test
    public void configModeBondsReadsLockAndSendsPassword() throws InterruptedException {
        MainActivity activity = connect();
        Phone.click(activity, R.id.ivEditLockID);
        assertEquals("Please connect to Lock", Phone.toast());
        lock.awaitGatt();
        lock.connect(lock.service);
        assertEquals("Bluetooth connected to device : Lock-A", Phone.text(activity, R.id.tv_BTState));
        assertEquals("\u0001\u0000", lock.written());

        sendSwitch();
        assertEquals("16/12/2026", Phone.text(activity, R.id.tv_date));
        assertEquals("09:05:30", Phone.text(activity, R.id.tv_time));
        assertEquals("Dec 2026", Phone.text(activity, R.id.tv_calender));
        assertEquals("16", Phone.text(activity, R.id.tv_calender1));
        assertEquals("000042", Phone.text(activity, R.id.tv_lockId_settings));
        assertEquals("*1234*1#", lock.written());
        assertEquals("Enter Config success", Phone.toast());
        assertTrue(shadowOf(lock.gatt()).isConnected());
    }

    @Test
    public void configRefusedOrLinkLostGoesBackToSignIn() {
        lock.bonded();
        MainActivity activity = connect();
        lock.refuseWrites();
        lock.connect(lock.service);
        sendSwitch();
        lock.reply(lock.console, BluetoothGatt.GATT_FAILURE);
        assertTrue(ShadowToast.showedToast("Password mismatch"));
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginActivity);

        Phone.click(activity, R.id.btn_proceed);
        lock.advertise(-60);
        Lock.pick(activity, 0);
        Lock.answer(DialogInterface.BUTTON_POSITIVE);
        lock.connect(lock.service);
        shadowOf(lock.device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        Phone.idle();
        assertEquals("Disconnected", Phone.toast());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof LoginActivity);
    }

    @Test
    public void otherAppCannotEnterConfigMode() throws PackageManager.NameNotFoundException {
        MainActivity activity = signIn("smartdemo", "1234");
        Phone.broadcastFromOtherApp("BLE_CHAR_W_CONSOLE", "2A31");
        Phone.click(activity, R.id.ivEditLockID);
        assertEquals("Please connect to Lock", Phone.toast());
    }

    @Test
    public void deviceListClosedStopsScanAndOpensWithBluetoothOff() {
        MainActivity activity = signIn("smartdemo", "1234");
        assertTrue(Phone.scanning());
        Phone.back(Phone.dialog(activity, "Alert Dialog Fragment"));
        assertFalse(Phone.scanning());

        activity.getSupportFragmentManager().popBackStackImmediate();
        Phone.bluetoothOff();
        Phone.click(activity, R.id.btn_proceed);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof SettingScreen);
    }

    @Test
    public void setDate() {
        MainActivity activity = configMode();
        Phone.click(activity, R.id.iv_setDate);
        String now = new SimpleDateFormat("HHmm").format(Calendar.getInstance().getTime());
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2027, 0, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertEquals("05/01/2027", Phone.text(activity, R.id.tv_date));
        assertEquals("Jan 2027", Phone.text(activity, R.id.tv_calender));
        assertEquals("5", Phone.text(activity, R.id.tv_calender1));
        assertEquals("*105012027" + now + "#", lock.written());
        assertEquals("Date and time set success", Phone.toast());
    }

    @Test
    public void setTime() {
        MainActivity activity = configMode();
        Phone.click(activity, R.id.iv_setTime);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(9, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle();
        assertTrue(Phone.text(activity, R.id.tv_time).matches("9:05:\\d{1,2}"));
        assertEquals("*1161220260905#", lock.written());
        assertEquals("Date and time set success", Phone.toast());
    }

    @Test
    public void changeLockId() {
        MainActivity activity = configMode();
        DialogFragment dialog = edit(activity, R.id.ivEditLockID);
        update(dialog);
        assertEquals("Please enter proper LockID", ((EditText) dialog.getDialog().findViewById(R.id.etCustomInput)).getError());
        assertEquals("*1234*1#", lock.written());

        type(dialog, R.id.etCustomInput, "42");
        update(dialog);
        assertEquals("*2000042#", lock.written());
        assertEquals("000042", Phone.text(activity, R.id.tv_lockId_settings));
        assertEquals("LockID changed successfully", Phone.toast());
    }

    @Test
    public void changePassword() {
        MainActivity activity = configMode();
        DialogFragment dialog = edit(activity, R.id.ivEditPassword);
        type(dialog, R.id.etOldPasswordChange, "9999");
        type(dialog, R.id.etPasswordChange, "5678");
        type(dialog, R.id.etConfirmPasswordChange, "5678");
        update(dialog);
        assertNotNull(((TextView) activity.findViewById(R.id.tv_password_settings)).getError());

        type(dialog, R.id.etOldPasswordChange, "1234");
        type(dialog, R.id.etConfirmPasswordChange, "5679");
        update(dialog);
        assertNotNull(((EditText) dialog.getDialog().findViewById(R.id.etConfirmPasswordChange)).getError());
        assertEquals("*1234*1#", lock.written());

        type(dialog, R.id.etConfirmPasswordChange, "5678");
        update(dialog);
        assertEquals("*35678#", lock.written());
        assertEquals("5678", Phone.text(activity, R.id.tv_password_settings));
        assertEquals("Password changed successfully", Phone.toast());
    }
}
