/*
 * Runs the settings screen that connects to a lock over Bluetooth LE and reads or changes its
 * date, time, lock ID and password. Creating the view opens a device-list dialog that scans.
 * Picking a device either bonds it first, through WaitForBondingThread and broadcasts, or connects
 * it directly. mBroadcastReceiver then drives a fixed handshake: after connecting it enables
 * notifications on the switch characteristic. When the descriptor write reports "0000", it writes
 * the config-entry request to the console characteristic. The switch notification fills the views.
 * Each later console write sets nOperationCode so the console write reply is reported for the
 * right operation. Views, the progress dialog, the context, the selected device and the operation
 * code are static fields, so the static nested dialog fragments can reach them.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import ble.BleService;
import ble.BleServiceConstants;
import ble.DeviceAdapter;
import ble.ScannedDevice;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class SettingScreen extends Fragment {
    /**
     * Set on each onCreateView; broadcast() and the nested dialogs' toasts depend on it, so it is
     * null until this screen's view has been created once.
     */
    public static Context cContext;
    ImageView iv_setDate, iv_setTime,ivEditLockID,ivEditPassword;
    /**
     * Static so the nested static dialog fragments can read and change them; every onCreateView
     * replaces them with the widgets of the newest view.
     */
    public static TextView tv_date, tv_time, tv_BTState, tv_lockId_settings, tv_password_settings, tv_calender, tv_calender1;
    DatePickerDialog datePickerDialog;
    MyAnalogClock AnalogClock;
    /**
     * Actions sent through MyDialogFragment.broadcast, by the bonding thread and the device
     * dialog, and handled by mBroadcastReceiver.
     */
    private static final String BONDING_EXIT = "com.toshiba.semicon.sapp01.BONDING_EXIT";
    private static final String BONDING_START = "com.toshiba.semicon.sapp01.BONDING_START";
    private static final String BONDING_ERR_EXIT0 = "com.toshiba.semicon.sapp01.BONDING_ERR_EXIT0";
    private static final String BONDING_ERR_EXIT1 = "com.toshiba.semicon.sapp01.BONDING_ERR_EXIT1";
    private static final String BONDING_ERR_EXIT2 = "com.toshiba.semicon.sapp01.BONDING_ERR_EXIT2";

    /**
     * Used by the scan callbacks to move their results onto the UI thread.
     */
    public static Activity aActivity;

    public static FragmentManager fm;
    /**
     * Gates the four edit icons. It becomes true only when the console write reply for operation 0
     * carries data, and false again on a disconnect or a password mismatch.
     */
    boolean isConfigEnabled;
    /**
     * The console command last written: 0 config entry, 1 date and time, 2 lock ID, 3 password.
     * The BLE_CHAR_W_CONSOLE case switches on it, so a second write issued before the first reply
     * arrives makes that reply count for the second operation.
     */
    public static int nOperationCode;
    /**
     * Chosen in the device list; read by the bonding thread and by the BONDING_EXIT case to
     * connect.
     */
    public static BluetoothDevice mSelectedDevice;
    static ProgressDialog mProgressDialog;
    /**
     * Password passed in the fragment arguments. It is shown in tv_password_settings, which later
     * supplies the config-entry request and the old-password check.
     */
    String sPass;
    MyDialogFragment mMyDialogFragment;

    public SettingScreen() {
    }

    /**
     * Binds the widgets, publishes them through the static fields, shows the device picker and
     * attaches the four edit actions. Each edit action does nothing beyond a toast until config
     * mode has been entered.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settingsscreen, container, false);
        tv_date = view.findViewById(R.id.tv_date);
        tv_time = view.findViewById(R.id.tv_time);
        tv_lockId_settings = view.findViewById(R.id.tv_lockId_settings);
        tv_password_settings = view.findViewById(R.id.tv_password_settings);
        tv_BTState = view.findViewById(R.id.tv_BTState);
        iv_setDate = view.findViewById(R.id.iv_setDate);
        iv_setTime = view.findViewById(R.id.iv_setTime);
        ivEditLockID = view.findViewById(R.id.ivEditLockID);
        ivEditPassword = view.findViewById(R.id.ivEditPassword);
        tv_calender = view.findViewById(R.id.tv_calender);
        tv_calender1 = view.findViewById(R.id.tv_calender1);
        AnalogClock = view.findViewById(R.id.MyAnalog);

        cContext = getContext();

        aActivity = getActivity();
        // The picker is shown every time the view is created, and its scan starts in the picker's
        // own onCreateView.
        mMyDialogFragment = new MyDialogFragment();
        fm = getActivity().getSupportFragmentManager();
        mMyDialogFragment.show(fm,"Alert Dialog Fragment");

        // The caller must supply arguments; getArguments() is null for a fragment created without
        // them, and this line then throws.
        sPass = getArguments().getString("sPass");
        tv_password_settings.setText(sPass);

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Starting at 0 makes the first console reply count as the answer to the config-entry
        // request.
        nOperationCode = 0;
        MainActivity.tv_appName.setText("Config Mode");
        mSelectedDevice = null;

        ivEditLockID.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Changing the lock ID is allowed only after the lock accepted the config-entry
                // password.
                if (isConfigEnabled){
                    ChangeLockIDFragment changeLockIDFragment = new ChangeLockIDFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    changeLockIDFragment.show(fragmentManager,"Alert Dialog fragment");
                } else {
                    Toast.makeText(getActivity(), "Please connect to Lock",Toast.LENGTH_SHORT).show();
                }
            }
        });

        ivEditPassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConfigEnabled) {
                    changePasswordFragment changePasswordFragment1 = new changePasswordFragment();
                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    changePasswordFragment1.show(fragmentManager,"Alert Dialog fragment");
                } else {
                    Toast.makeText(getActivity(), "Please connect to Lock",Toast.LENGTH_SHORT).show();
                }
            }
        });

        iv_setTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConfigEnabled) {
                    // The picker opens at the phone's current hour and minute, in 24-hour mode
                    // because of the last constructor argument.
                    Calendar c = Calendar.getInstance();
                    int mHour = c.get(Calendar.HOUR_OF_DAY);
                    int mMinute = c.get(Calendar.MINUTE);

                    DecimalFormat format= new DecimalFormat("00");
                    TimePickerDialog timePickerDialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            String minutes = format.format(minute);
                            // Minutes are zero-padded here, and the seconds are 00 as on the
                            // analog clock, so picking 9:05 shows "9:05:00".
                            String aTime = hourOfDay + ":" + minutes + ":00";
                            tv_time.setText(aTime);
                            AnalogClock.invalidate();
                            AnalogClock.setTime(hourOfDay, minute, 0);

                            BleService bleService = MainActivity.sBleService;
                            // With no service, or when the picker view is no longer shown, only
                            // the on-screen time and clock change and nothing is sent.
                            if ((bleService != null) && view.isShown()) {
                                BluetoothGattCharacteristic ch = bleService.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_CONSOLE);
                                if (ch != null) {
                                    mProgressDialog.setMessage("Please Wait.. Updating Date and Time");
                                    mProgressDialog.show();
                                    // tv_date holds "dd/MM/yyyy", from the lock notification or
                                    // the date picker, so removing the slashes leaves eight digits
                                    // "ddMMyyyy".
                                    String sDate = tv_date.getText().toString().replaceAll("/", "");
                                    // The hour and minute are the picked hourOfDay and minute. "00"
                                    // pads each part, so 9:05 becomes "0905".
                                    String sTime = format.format(hourOfDay)+format.format(minute);
                                    // The frame is "*1" + ddMMyyyy + HHmm + "#". For example, 9:05
                                    // adds "0905" before the closing "#".
                                    String sFinalDateTime = "*1" + sDate + sTime + "#";
                                    ch.setValue(sFinalDateTime);
                                    bleService.writeCharacteristic(ch);
                                    // Set after the write, so the console reply is reported as a
                                    // date and time result.
                                    nOperationCode = 1;
                                } else {
                                    mProgressDialog.dismiss();
                                    Toast.makeText(getActivity(), "Please connect to BT device", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }
                    }, mHour, mMinute, true);

                    timePickerDialog.show();
                } else {
                    Toast.makeText(getActivity(), "Please connect to Lock",Toast.LENGTH_SHORT).show();
                }
            }
        });

        iv_setDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isConfigEnabled) {
                    // Formats day and month to two digits for both the display and the frame sent
                    // to the lock.
                    final DecimalFormat format = new DecimalFormat("00");

                    final Calendar c = Calendar.getInstance();
                    int mYear = c.get(Calendar.YEAR);
                    int mMonth = c.get(Calendar.MONTH);

                    // Indexed with DatePicker's zero-based month, so monthOfYear 0 gives "Jan".
                    final String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
                            "Oct", "Nov", "Dec"};

                    int mDay = c.get(Calendar.DAY_OF_MONTH);

                    datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
                        @Override
                        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                            String sDate;
                            String sday = String.valueOf(dayOfMonth);
                            // monthOfYear is zero-based, so day 5 with monthOfYear 2 is shown as
                            // "05/03/" followed by the year.
                            tv_date.setText(format.format(dayOfMonth)+ "/" + format.format(monthOfYear+1) + "/" + year);
                            String mon = MONTHS[monthOfYear];
                            String monthYear = mon + " " + year;
                            tv_calender.setText(monthYear);
                            // The large day label gets the day without padding, so day 5 shows
                            // "5".
                            tv_calender1.setText(sday);

                            BleService bleService = MainActivity.sBleService;
                            if ((bleService != null) && view.isShown()) {
                                BluetoothGattCharacteristic ch = bleService.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_CONSOLE);
                                if (ch != null) {
                                mProgressDialog.setMessage("Please Wait.. Updating Date and Time");
                                mProgressDialog.show();
                                // Read back from tv_date just set above, so the frame carries the
                                // newly picked date in ddMMyyyy form.
                                sDate = tv_date.getText().toString().replaceAll("/","");
                                // The time part is the hour and minute of c, read when this
                                // picker opened, padded to four digits.
                                String sTime = format.format(c.get(Calendar.HOUR_OF_DAY))+format.format(c.get(Calendar.MINUTE));
                                // The same "*1" frame as the time picker: the picked date joined
                                // to the time read when the picker opened.
                                String sFinalDateTime = "*1" + sDate + sTime + "#";
                                ch.setValue(sFinalDateTime);
                                bleService.writeCharacteristic(ch);
                                nOperationCode = 1;
                                } else {
                                    mProgressDialog.dismiss();
                                    Toast.makeText(getActivity(), "Please connect to BT device", Toast.LENGTH_SHORT).show();
                                }
                            }


                        }
                    }, mYear, mMonth, mDay);
                    datePickerDialog.show();
                } else {
                    Toast.makeText(getActivity(), "Please connect to Lock",Toast.LENGTH_SHORT).show();
                }
            }
        });

        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
        Log.e("SettingScreen" , "onResume");
        // The receiver is registered here and unregistered in onPause, so lock replies are handled
        // only while the screen is in the foreground, and only when this app sent them.
        getActivity().registerReceiver(mBroadcastReceiver, makeIntentFilter(), MainActivity.RECEIVER_PERMISSION, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("SettingScreen" , "OnPause");
        // Leaving the screen always requests a disconnect; MainActivity.sBleService must be
        // non-null by now or this line throws.
        MainActivity.sBleService.disconnectReq();
        mProgressDialog.dismiss();
        // Pairs with the registration in onResume, so no lock events are handled while paused.
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onDestroy() {
        Log.e("onDestroy", "onDestroy");
        // A second disconnect request after the one already sent in onPause.
        bleDisconnect();
        super.onDestroy();

    }

    /**
     * Static so the nested static dialog fragments can drop the link when the console
     * characteristic is missing.
     */
    private static void bleDisconnect() {
        MainActivity.sBleService.disconnectReq();
    }

    /**
     * Handles lock and bonding events in handshake order: BLE_CONNECTED, then BLE_DESC_W_SWITCH,
     * then BLE_CHAR_N_SWITCH, then console write replies. It also handles the bonding results that
     * lead to a connect request.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String sAction = intent.getAction();
            Log.e("SettingScreen Action : " , sAction);
            Log.e("nOperationCode  : " , String.valueOf(nOperationCode));
            switch (sAction) {
                /*
            * Bluetooth接続情報
            */
                case "jp.co.toshiba.semicon.sapp01.BLE_CONNECTED": {
                    // On connect, this case looks up the switch characteristic and enables its
                    // notifications; the handshake continues in the BLE_DESC_W_SWITCH case.
                    tv_BTState.setText("Bluetooth connected to device : " + BleService.sDeviceName);
                    mProgressDialog.setMessage("Please wait.. Fetching lock details");
                    BleService bleService = MainActivity.sBleService;
                    if (bleService != null) {
                        try {
                            // A receiver registered without a Handler runs on the main thread, so
                            // this 2.5 s pause blocks the UI before the characteristic lookup.
                            Thread.sleep(2500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        BluetoothGattCharacteristic ch = bleService.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_SWITCH);
                        // Without the switch characteristic the handshake cannot continue, so the
                        // link is dropped after a further 800 ms and the progress dialog closed.
                        if (ch == null) {
                            try {
                                Thread.sleep(800);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            bleDisconnect();
                            mProgressDialog.dismiss();
                            Toast.makeText(getActivity(), R.string.str_CharaNotFound, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        bleService.enableNotification(ch);
                    }
                    break;
                }

                case "jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED": {
                    Toast.makeText(getActivity(), R.string.str_Disconnected, Toast.LENGTH_SHORT).show();
                    tv_BTState.setText("Bluetooth device not connected ");
                    // Both disconnect actions leave this screen by popping the back stack and lock
                    // the edit icons again.
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                    isConfigEnabled = false;
                    break;
                }
                case "jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED_LL": {
                    Toast.makeText(getActivity(), R.string.str_Disconnected, Toast.LENGTH_SHORT).show();
                    tv_BTState.setText("Bluetooth device not connected ");
                    getActivity().getSupportFragmentManager().popBackStackImmediate();
                    isConfigEnabled = false;
                    break;
                }
                // Registered but ignored here.
                case "jp.co.toshiba.semicon.sapp01.BLE_SERVICE_DISCOVERED_SOS": {
                    break;
                }
                case "jp.co.toshiba.semicon.sapp01.BLE_DESC_W_SWITCH": {
                    String sData = intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA");
                    if (sData != null) {
                        Log.e("Data received", sData);
                        // Only "0000" moves on to config entry; any other payload is only logged
                        // and the handshake stops.
                        if (sData.equals("0000")) {
                            // Notification is enabled, now enter the config mode with the password
                            if (MainActivity.sBleService != null) {
                                BluetoothGattCharacteristic ch = MainActivity.sBleService.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_CONSOLE);
                                if (ch != null) {
                                    mProgressDialog.setMessage("Please Wait.. Entering the config mode");
                                    // The request wraps the shown password, so password 1234 gives
                                    // "*1234*1#".
                                    String sConfigRequest = "*" + tv_password_settings.getText().toString() + "*1#";
                                    ch.setValue(sConfigRequest);
                                    // Marks the coming console reply as the answer to config
                                    // entry.
                                    nOperationCode = 0;
                                    Log.e("CONFIG enter", "CONFIG");
                                    MainActivity.sBleService.writeCharacteristic(ch);
                                } else {
                                    bleDisconnect();
                                    mProgressDialog.dismiss();
                                    Toast.makeText(context, "Please connect to BT device and try", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                mProgressDialog.dismiss();
                                Toast.makeText(context, "Please connect to BT device and try", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        Log.e("Data received", "Received NULL");
                    }
                    break;
                }
                // The notification is parsed by fixed positions: 0-1 year in two digits, with 2000
                // added; 2-3 month; 4-5 day; 6-7 hour; 8-9 minute; 10-11 second; 14-19 lock ID.
                // Positions 12-13 are skipped, and the payload must be at least 20 characters
                // long.
                case "jp.co.toshiba.semicon.sapp01.BLE_CHAR_N_SWITCH": {
                    String sData = intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA");
                    Log.e("Data received N", sData);
                    String year,month,date,hr,min,sec,lockID;
                    year = String.valueOf(Integer.parseInt(sData.substring(0, 2))+2000);
                    month = sData.substring(2, 4);
                    date = sData.substring(4, 6);
                    hr = sData.substring(6, 8);
                    min = sData.substring(8, 10);
                    sec = sData.substring(10, 12);
                    lockID  = sData.substring(14,20);
                    Log.e("Data received",date + "/" + month + "/" + year + " " + hr + "/" + min + "/" + sec + " Lock ID : "+lockID);
                    // Writes the date as "dd/MM/yyyy", the same form the date and time writes
                    // later read back from tv_date.
                    tv_date.setText(date + "/" + month + "/" + year );
                    tv_time.setText(hr+ ":" + min + ":" + sec);
                    AnalogClock.invalidate();
                    // The clock gets second 0 even though the text shows the received seconds.
                    AnalogClock.setTime(Integer.parseInt(hr),Integer.parseInt(min),0);
                    tv_lockId_settings.setText(lockID);
                    String[] MONTHS = {"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep",
                            "Oct", "Nov", "Dec"};
                    // Month text "01" to "12" maps to indexes 0 to 11, so "03" gives "Mar".
                    String mon = MONTHS[Integer.parseInt(month)-1];
                    tv_calender.setText(mon +" "+year);
                    tv_calender1.setText(date);
                    BleService bleService = MainActivity.sBleService;
                    if (bleService != null) {
                        BluetoothGattCharacteristic ch = bleService.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_SWITCH);
                        if (ch == null) {
                            bleDisconnect();
                            break;
                        }
                        // One reading is enough, so notifications on the switch characteristic are
                        // turned off once the views are filled.
                        bleService.disableNotificationIndication(ch);
                    }
                    break;
                }
                case "jp.co.toshiba.semicon.sapp01.BLE_CHAR_W_CONSOLE": {
                    // Any console reply ends the current wait, whatever the operation was.
                    mProgressDialog.cancel();
                    // For every operation, an extra that is present and non-null counts as
                    // success; its content is not checked.
                    switch (nOperationCode) {
                        case 0: {
                            if (intent.hasExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA")) {
                                final String sData = intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA");
                                if (sData != null) {
                                    Toast.makeText(context, "Enter Config success", Toast.LENGTH_SHORT).show();
                                    isConfigEnabled = true;
                                } else {
                                    // A failed config entry leaves the screen through the static
                                    // fragment manager and keeps the edit icons locked.
                                    fm.popBackStackImmediate();
                                    isConfigEnabled = false;
                                    Toast.makeText(context, "Password mismatch", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                fm.popBackStackImmediate();
                                isConfigEnabled = false;
                                Toast.makeText(context, "Password mismatch", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                        case 1: {
                            if (intent.hasExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA")) {
                                final String sData = intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA");
                                if (sData != null) {
                                    Toast.makeText(context, "Date and time set success", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Date and time set Failed", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, "Date and time set Failed", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        case 2: {
                            if (intent.hasExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA")) {
                                final String sData = intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA");
                                if (sData != null) {
                                    Toast.makeText(context, "LockID changed successfully", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Failed to change LockID", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, "Failed to change LockID", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }

                        case 3: {
                            if (intent.hasExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA")) {
                                final String sData = intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA");
                                if (sData != null) {
                                    Toast.makeText(context, "Password changed successfully", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(context, "Failed to change set_password", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Toast.makeText(context, "Failed to change set_password", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        }
                    }
                    break;
                }


                // Sent by the device list's Yes button for an unbonded device; bonding runs off
                // the UI thread and reports back through more broadcasts.
                case BONDING_START: {
                    new WaitForBondingThread(mSelectedDevice).start();
                    break;
                }
                case BONDING_EXIT: {
                    mProgressDialog.cancel();
                    // After bonding, a connect is requested here. mMyDialogFragment.bleConnect
                    // then stops its scan, clears its list and issues connectReq for the same
                    // address.
                    MainActivity.sBleService.connectReq(mSelectedDevice.getAddress());
                    mMyDialogFragment.bleConnect(mSelectedDevice);
                    break;
                }
                case BONDING_ERR_EXIT1: {

                    mProgressDialog.cancel();
                    // Sent when three bonding attempts have fallen back to no bond.
                    Toast.makeText(getActivity(), "3 times CANCEL", Toast.LENGTH_LONG).show();
                    break;
                }
                case BONDING_ERR_EXIT2: {

                    mProgressDialog.cancel();
                    // Sent when 30 s of polling have passed with the device still not bonded.
                    Toast.makeText(getActivity(), "Timeout", Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
    };

    /**
     * Lists every action mBroadcastReceiver switches on; an action missing here never reaches the
     * receiver.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_CONNECTED");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED_LL");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_SERVICE_DISCOVERED_SOS");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_DESC_W_SWITCH");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_CHAR_N_SWITCH");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_CHAR_W_CONSOLE");
        intentFilter.addAction(BONDING_START);
        intentFilter.addAction(BONDING_EXIT);
        intentFilter.addAction(BONDING_ERR_EXIT1);
        intentFilter.addAction(BONDING_ERR_EXIT2);
        return intentFilter;
    }

    /**
     * スレッド：ペアリング確認
     */
    private class WaitForBondingThread extends Thread {
        /**
         * At most three bonding attempts, a bond-state poll every 1000 ms, and a 30000 ms limit,
         * that is 30 polls, checked while the device is unbonded.
         */
        private static final int BONDING_REPEAT_COUNT_MAX = 3;
        private static final int BOND_CHECK_INTERVAL = 1000;
        private static final int BOND_CHECK_TIME_MAX = 30000;
        BluetoothDevice mBtDevice;

        WaitForBondingThread(BluetoothDevice btDevice) {
            mBtDevice = btDevice;
        }

        /**
         * Starts a bond, then polls the bond state until it is bonded or a limit is hit. The
         * result goes out as exactly one bonding broadcast.
         */
        public void run() {
            boolean bBonding;
            int nBond;
            int nBondingCount;
            int nElapsedTime;

            // A missing device or a bond request the system refuses ends at once with
            // BONDING_ERR_EXIT0.
            if (mBtDevice == null) {
                MyDialogFragment.broadcast(BONDING_ERR_EXIT0);
                return;
            }
            if (!mBtDevice.createBond()) {
                MyDialogFragment.broadcast(BONDING_ERR_EXIT0);
                return;
            }
            bBonding = false;
            nBondingCount = 1;
            nElapsedTime = 0;
            // bBonding records that an attempt reached the bonding state. A later fall back to
            // none counts as a failed attempt and is retried. Trace: attempt 1 fails, count 1 < 3,
            // retry, count 2; attempt 2 fails, retry, count 3; attempt 3 fails and count 3 >= 3
            // broadcasts BONDING_ERR_EXIT1.
            do {
                MainActivity.threadSleep(BOND_CHECK_INTERVAL);
                nBond = mBtDevice.getBondState();
                nElapsedTime += BOND_CHECK_INTERVAL;

                if (nBond == BluetoothDevice.BOND_BONDING) {
                    bBonding = true;
                } else if (nBond == BluetoothDevice.BOND_NONE) {
                    // The attempt limit is checked before the time limit, so when both are
                    // reached, BONDING_ERR_EXIT1 wins.
                    if (nBondingCount >= BONDING_REPEAT_COUNT_MAX) {
                        MyDialogFragment.broadcast(BONDING_ERR_EXIT1);
                        break;
                    }
                    // The time limit is checked only while the state is none. A device that stays
                    // in the bonding state keeps the loop polling past 30 s.
                    if (nElapsedTime >= BOND_CHECK_TIME_MAX) {
                        MyDialogFragment.broadcast(BONDING_ERR_EXIT2);
                        break;
                    }
                    // A retry is made only after an attempt was seen in progress. A device that
                    // never leaves the none state just waits until the 30 s limit.
                    if (bBonding) {
                        if (!mBtDevice.createBond()) {
                            MyDialogFragment.broadcast(BONDING_ERR_EXIT0);
                            break;
                        }
                        nBondingCount++;
                        bBonding = false;
                    }
                }
            } while (nBond != BluetoothDevice.BOND_BONDED);

            // The breaks above leave the state unbonded, so BONDING_EXIT is sent only on a real
            // bond.
            if (nBond == BluetoothDevice.BOND_BONDED) {
                MyDialogFragment.broadcast(BONDING_EXIT);
            }
        }
    }


    /**
     * A dialog whose OK button dismisses it; its other views keep what the layout gives them.
     */
    public static class showResponseFragment extends DialogFragment {
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.sample, container, false);
            TextView tvMsg = view.findViewById(R.id.tvMsg);
            TextView tvResult = view.findViewById(R.id.tvResult);
            Button button = view.findViewById(R.id.btnAddMore);
            Button btnOK = view.findViewById(R.id.btnOK);
            btnOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            return view;
        }
    }

    /**
     * Asks for a new lock ID, pads it to six digits and writes "*2" + ID + "#" to the console
     * characteristic, with nOperationCode 2.
     */
    public static class ChangeLockIDFragment extends DialogFragment {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.custom_input, container, false);
            final EditText etCustomInput = view.findViewById(R.id.etCustomInput);
            getDialog().setTitle("Update LockID");
            Button btnUpdate = view.findViewById(R.id.btnView_update);
            final Button btnCancel = view.findViewById(R.id.btnView_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sLockID = etCustomInput.getText().toString();
                    if (!sLockID.equals("")) {
                        DecimalFormat format =new DecimalFormat("000000");
                        // DecimalFormat "000000" sets a minimum width, so "42" becomes "000042"
                        // while "1234567" stays seven digits. Input that is not a whole int throws
                        // NumberFormatException.
                        sLockID = format.format(Integer.parseInt(sLockID));
                        // The dialog closes before the write, so a missing service closes it
                        // without any message.
                        dismiss();
                        BleService bleService = MainActivity.sBleService;
                        if (bleService != null) {
                            BluetoothGattCharacteristic ch = bleService.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_CONSOLE);
                            if (ch != null) {
                                String sFinalLockID = "*2" + sLockID + "#";
                                ch.setValue(sFinalLockID);
                                bleService.writeCharacteristic(ch);
                                mProgressDialog.setMessage("Please Wait.. Updating Lock ID");
                                mProgressDialog.show();
                                // The shown ID changes as soon as the write is issued, before the
                                // lock's reply; a failure toast does not change it back.
                                tv_lockId_settings.setText(sLockID);
                                nOperationCode = 2;
                            } else {
                                bleDisconnect();
                                mProgressDialog.dismiss();
                                Toast.makeText(cContext, "Please connect to BT device", Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        etCustomInput.setError("Please enter proper LockID");
                        Toast.makeText(getActivity(),"Please check the Lock ID",Toast.LENGTH_SHORT).show();
                    }

                }
            });
            return view;
        }
    }

    /**
     * Changes the password after two checks: the old entry must be four characters and equal the
     * password on screen, and the new entry and its confirmation must both be four characters and
     * equal. It then writes "*3" + new password + "#" with nOperationCode 3.
     */
    public static class changePasswordFragment extends DialogFragment {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.custom_change_password, container, false);
            getDialog().setTitle("Change set_password");
            final EditText et_password = view.findViewById(R.id.etPasswordChange);
            final EditText etConfirmPassword = view.findViewById(R.id.etConfirmPasswordChange);
            final EditText etOldPasswordChange = view.findViewById(R.id.etOldPasswordChange);
            Button btnUpdate = view.findViewById(R.id.btnView_update);
            final Button btnCancel = view.findViewById(R.id.btnView_cancel);
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String sPassword = et_password.getText().toString();
                    String sConfirmPassword = etConfirmPassword.getText().toString();
                    String sOldPassword = etOldPasswordChange.getText().toString();

                    // The old password is compared with tv_password_settings, the value used to
                    // enter config mode, not with anything read from the lock.
                    if ((sOldPassword.length() == 4) && (sOldPassword.equals(tv_password_settings.getText().toString()))) {
                        if ((sPassword.length() == 4) && (sConfirmPassword.length() == 4)&&(sPassword.equals(sConfirmPassword))) {
                            dismiss();
                            BleService bleService = MainActivity.sBleService;
                            if (bleService != null) {
                                BluetoothGattCharacteristic ch = bleService.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_CONSOLE);
                                if (ch != null) {
                                    String sFinalPassword = "*3"  + sPassword + "#";
                                    ch.setValue(sFinalPassword);
                                    bleService.writeCharacteristic(ch);
                                    mProgressDialog.setMessage("Please Wait.. Updating Password");
                                    mProgressDialog.show();
                                    nOperationCode = 3;
                                    // Updating the shown password makes later config entries and
                                    // old-password checks use the new value, before the lock has
                                    // replied.
                                    tv_password_settings.setText(sPassword);
                                } else {
                                    bleDisconnect();
                                    mProgressDialog.dismiss();
                                    Toast.makeText(cContext, "Please connect to BT device", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            et_password.setError("Please check set_password");
                            etConfirmPassword.setError("Please check set_password");
                        }
                    } else {
                        // The error mark goes on the settings screen's password field, not on a
                        // field of this dialog.
                        tv_password_settings.setError("Please check your old password");
                    }
                }
            });
            return view;
        }
    }

    /**
     * The device picker: scans for LE devices, lists them through DeviceAdapter, and on a click
     * hands the chosen device to bondingOrConnecting. Scanning stops on a click and when the
     * dialog is destroyed.
     */
    public static class MyDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
        private BluetoothAdapter mBTAdapter;
        private BluetoothLeScanner mBTLeScanner;
        private String mDeviceName;
        private String mDeviceAddress;
        private boolean mIsScanning;
        private DeviceAdapter mDeviceAdapter;
        /**
         * Only one of the two callbacks is created, chosen by the SDK level in onCreateView.
         */
        private BluetoothAdapter.LeScanCallback mLeScanCallback;
        private ScanCallback mScanCallback;
        ListView mylist ;
        public MyDialogFragment(){

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reset on every creation so a new dialog starts without a scan or a chosen device.
            mIsScanning = false;
            mDeviceAddress = null;
            mDeviceName = null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_fragment,container,false);
            mylist= view.findViewById(R.id.list) ;
            getDialog().setTitle("Bluetooth devices");
            getDialog().setCanceledOnTouchOutside(false);

            // From Lollipop on, results come through ScanCallback. Either callback posts to the UI
            // thread, and an update is applied only while scanning and once the adapter exists.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mScanCallback = new ScanCallback() {
                    public void onScanResult(int callbackType, final ScanResult result) {
                        aActivity.runOnUiThread(new Runnable() {
                            @Override
                            @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
                            public void run() {
                                if (mIsScanning && (mDeviceAdapter != null) && (result.getDevice() != null)){
                                    mDeviceAdapter.update(result.getDevice(), result.getRssi());
                                }
                            }
                        });
                    }
                };
            } else {
                mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    public void onLeScan(final BluetoothDevice newDevice, final int newRssi, byte[] newScanRecord) {
                        aActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mIsScanning && (mDeviceAdapter != null) && (newDevice != null)) {
                                    mDeviceAdapter.update(newDevice, newRssi);
                                }
                            }
                        });
                    }
                };
            }
            // The scan starts before onActivityCreated creates mDeviceAdapter; results arriving
            // earlier are dropped by the null check.
            startScan();
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Each creation starts with an empty list, which DeviceAdapter.update fills from the
            // scan results.
            mDeviceAdapter = new DeviceAdapter(getActivity(), new ArrayList<ScannedDevice>());
            mylist.setAdapter(mDeviceAdapter);
            mylist.setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ScannedDevice scannedDevice = mDeviceAdapter.getItem(position);
            if (scannedDevice != null) {
                mSelectedDevice = scannedDevice.getDevice();
                bondingOrConnecting();
            }
            // The scan stops and the list closes on every click, even when the row has no device.
            stopScan();
            dismiss();
        }

        /**
         * A list closed with back, or destroyed in any other way, ends its scan too.
         */
        @Override
        public void onDestroy() {
            stopScan();
            super.onDestroy();
        }
        private void startScan() {
            // The adapter comes from MainActivity.sBleService, which must already exist;
            // mBTLeScanner is taken from it right away.
            mBTAdapter = MainActivity.sBleService.getBtAdapter();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBTLeScanner = mBTAdapter.getBluetoothLeScanner();
            }
            if ((mBTAdapter != null) && (!mIsScanning)) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // There is no LE scanner while Bluetooth is off: the list stays empty.
                    if (mBTLeScanner != null) {
                        mBTLeScanner.startScan(mScanCallback);
                    }
                    mBTAdapter.startLeScan(mLeScanCallback);
                } else {
                    mBTAdapter.startLeScan(mLeScanCallback);
                }
                // Set only when a start was attempted, so a second startScan call while scanning
                // does nothing.
                mIsScanning = true;
            }
        }
        private void stopScan() {
            if (mBTAdapter != null) {
                // Cleared before stopping, so callbacks already queued on the UI thread no longer
                // change the list.
                mIsScanning = false;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mBTLeScanner != null) {
                        mBTLeScanner.stopScan(mScanCallback);
                    }
                } else {
                    mBTAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }
        /**
         * Used after bonding finishes, from BONDING_EXIT, and from the Yes button for an already
         * bonded device. mDeviceAdapter must have been created by onActivityCreated first.
         */
        private void bleConnect(BluetoothDevice btDevice) {
            // Clear the list as the scan might be continuing in the background
            stopScan();
            mDeviceAdapter.clear();
            mDeviceAdapter.notifyDataSetChanged();

            // getAddress() gives the hardware address, the form connectReq takes.
            mDeviceAddress = btDevice.getAddress();
            mDeviceName = btDevice.getName();

            if (mDeviceName == null) {
                // A device that reports no name gets this fixed label instead.
                mDeviceName = "SAPPHIRE ?";
            }

            MainActivity.sBleService.connectReq(mDeviceAddress);
        }

        /**
         * Chooses the path from the bond state. An unbonded device asks to connect, then bonds
         * through BONDING_START. A bonded device asks to connect, then connects at once. A device
         * still in the bonding state gets no dialog.
         */
        private void bondingOrConnecting() {
            int nBond;
            String sDeviceName;
            String sDeviceAddress;

            nBond = mSelectedDevice.getBondState();
            // BluetoothDevice.toString() returns the device's hardware address, which is stored in
            // PinScreen.sMacID.
            sDeviceAddress = mSelectedDevice.toString();
            sDeviceName = mSelectedDevice.getName();
            PinScreen.sMacID = sDeviceAddress;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (nBond == BluetoothDevice.BOND_NONE) {
                builder.setMessage("Connect to " + sDeviceName + "?");
                builder.setPositiveButton(getString(R.string.str_Yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Yes stops the scan, clears the list and shows progress. The bonding
                        // itself starts in the receiver's BONDING_START case.
                        stopScan();
                        mProgressDialog.setMessage("Please wait.. Establishing BT connection");
                        mProgressDialog.show();
                        //Clear the existing mylist
                        if (mDeviceAdapter != null){
                            mDeviceAdapter.clear();
                            mDeviceAdapter.notifyDataSetChanged();
                        }
                        broadcast(BONDING_START);
                    }
                });
                builder.setNegativeButton(getString(R.string.str_No), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        // No leaves through the static fragment manager by popping the back stack.
                        fm.popBackStackImmediate();
                    }
                });
                builder.show();

            } else if (nBond == BluetoothDevice.BOND_BONDED) {
                // A bonded device is connected directly, and only while no link is up.
                // Otherwise no dialog is shown.
                if (MainActivity.sBleService.getStatus() != BluetoothProfile.STATE_CONNECTED) {
                    builder.setMessage("Connect to " + sDeviceName + "?");
                    builder.setPositiveButton(getString(R.string.str_Yes), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            mProgressDialog.setMessage("Please wait.. Establishing BT connection");
                            mProgressDialog.show();
                            bleConnect(mSelectedDevice);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.str_No), new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            fm.popBackStackImmediate();
                        }
                    });
                    builder.show();
                }
            }
        }

        /**
         * Sends an action-only intent through the static context. The screen's receiver,
         * registered in onResume with MainActivity.RECEIVER_PERMISSION, handles it only while the
         * screen is resumed.
         */
        public static void broadcast(String action) {
            Intent intent = new Intent(action);
            cContext.sendBroadcast(intent);
        }



    }

}
