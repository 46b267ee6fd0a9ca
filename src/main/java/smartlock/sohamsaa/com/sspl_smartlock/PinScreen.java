/*
 * Runs the lock screen that shows a time-limited numeric key for a lock and sends that key to a
 * chosen Bluetooth LE lock. The fragment shows the key, counts down to the end of its validity
 * window, and opens MyDialogFragment to scan for devices when Unlock is pressed. Picking a device
 * either starts bonding, through a BONDING_START broadcast that WaitForBondingThread answers with
 * more broadcasts, or connects at once if the device is already bonded. Once connected, the
 * receiver writes the key plus '#' to the console characteristic and handles the reply. Static
 * fields carry the chosen device, the context and the progress dialog between the outer fragment,
 * the dialog fragment and the thread.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ble.BleService;
import ble.BleServiceConstants;
import ble.DeviceAdapter;
import ble.ScannedDevice;

import com.sohamsaa.MyClass;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * The receiver is registered in onResume and removed in onPause, so bonding and BLE events are
 * only handled while this screen is in front.
 */
public class PinScreen extends Fragment {
    /**
     * Set in bondingOrConnecting from the selected device's toString, which for a BluetoothDevice
     * is its hardware address.
     */
    public static String sMacID = null;
    public static String sLockID = null;
    /**
     * Static so that the nested MyDialogFragment and its confirm buttons can show and update the
     * same dialog the receiver later dismisses.
     */
    static ProgressDialog mProgressDialog;
    public static BluetoothDevice mSelectedDevice;
    /**
     * Static because MyDialogFragment.broadcast is static and needs a context to send from, and
     * the scan callbacks need an activity for runOnUiThread; both are set again on every
     * onCreateView.
     */
    public static Context cContext;
    public static Activity aActivity;
    ImageView btn_Unlock;
    MyDialogFragment mMyDialogFragment;
    CountDownTimer timer;
    private TextView tv_timelimit, tv_key, tvTitle;
    /**
     * These actions are sent by this code itself through MyDialogFragment.broadcast and come back
     * through mBroadcastReceiver, which passes bonding results from the background thread to the
     * main thread.
     */
    static final String BONDING_START = "com.toshiba.semicon.sapp01.BONDING_START";
    static final String BONDING_EXIT = "com.toshiba.semicon.sapp01.BONDING_EXIT";
    static final String BONDING_ERR_EXIT0 = "com.toshiba.semicon.sapp01.BONDING_ERR_EXIT0";
    static final String BONDING_ERR_EXIT1 = "com.toshiba.semicon.sapp01.BONDING_ERR_EXIT1";
    static final String BONDING_ERR_EXIT2 = "com.toshiba.semicon.sapp01.BONDING_ERR_EXIT2";

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pinscreen, container, false);
        MainActivity.tv_appName.setText("Smart Lock");
        btn_Unlock = v.findViewById(R.id.btn_Unlock);
        TextView tv_lockId = v.findViewById(R.id.tv_lockId);
        tv_key = v.findViewById(R.id.tv_key);
        tv_timelimit = v.findViewById(R.id.tv_timelimit);
        tvTitle = v.findViewById(R.id.tvTitle);
        ImageView iv_editlockid = v.findViewById(R.id.iv_editlockid);
        ImageView iv_refresh = v.findViewById(R.id.iv_refresh);
        // getInt returns 0 if the caller left out "LockID", so a missing argument shows as lock
        // 000000.
        final int nLockID = getArguments().getInt("LockID");
        // The lock ID is zero-padded to six digits, e.g. 42 becomes "000042"; Integer.parseInt
        // later turns sLockID back into 42.
        DecimalFormat df = new DecimalFormat("000000");
        tv_lockId.setText(df.format(nLockID));
        int GeneratedKey = getArguments().getInt("GeneratedKey");
        tv_key.setText(String.valueOf(GeneratedKey));
        // These statics must be set before the dialog fragment scans or broadcasts, because its
        // callbacks and broadcast read them without a null check.
        cContext = getContext();
        aActivity = getActivity();
        long timeInterval = 1000;
        // The countdown length comes from the wall clock rather than from when the key was made,
        // so every key on screen expires at the same window boundary.
        long totalTimeInSec = calculateTime();
        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setCanceledOnTouchOutside(false);
        // The selection is cleared on each new view, so a device picked on an earlier visit is not
        // reused by a BONDING_START.
        mSelectedDevice = null;
        sLockID = tv_lockId.getText().toString();
        // The timer is kept in a field so that generateKey and a successful unlock can cancel it
        // before the key is replaced or marked expired.
        timer = new CountDownTimer(totalTimeInSec, timeInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
                // The remaining seconds are split into minutes and seconds; 460000 ms gives val
                // 460, shown as "7 : 40", with no zero padding unlike the timer in generateKey.
                long val = millisUntilFinished / 1000;
                long val2 = val % 60;
                tv_timelimit.setText((val / 60) + " : " + val2);
            }

            @Override
            public void onFinish() {
                // When the window ends the key is blanked to all zeros, so pressing Unlock
                // afterwards sends 0 instead of the old key.
                tv_key.setText("000000");
                tv_timelimit.setText("00:00");
            }
        }.start();
        // Going back to HomeScreen replaces this fragment in R.id.container, which runs onPause
        // here and so disconnects BLE and unregisters the receiver.
        iv_editlockid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.container, new HomeScreen());
                fragmentTransaction.commit();
            }
        });
        // Refresh resets the title that a successful unlock had turned red, then makes a new key
        // and restarts the countdown.
        iv_refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvTitle.setText("PIN valid for the next");
                tvTitle.setTextColor(getResources().getColor(R.color.text_color));
                generateKey(Integer.parseInt(sLockID));
            }
        });
        // The key is read back from the text view at click time, so the dialog gets whatever is
        // shown, including "000000" after expiry.
        btn_Unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle mBundle = new Bundle();
                // The key is parsed to an int for the bundle, so a key shown with leading zeros
                // loses them here.
                int GeneratedKey = Integer.parseInt(tv_key.getText().toString());
                mBundle.putInt("LockID", nLockID);
                mBundle.putInt("GeneratedKey", GeneratedKey);
                mMyDialogFragment = new MyDialogFragment();
                mMyDialogFragment.setArguments(mBundle);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                mMyDialogFragment.show(fm, "Alert Dialog Fragment");
            }
        });
        return v;
    }

    /* Milliseconds until the end of the five-minute window following the current one. */
    private long calculateTime() {
        // If formatting or parsing throws, the method returns 0 and the countdown that uses it
        // finishes at once, blanking the key.
        long nMilliSeconds = 0;
        try {
            String sTime = null;
            // Formatting the current time as "mm:ss" and parsing it back keeps only the minute and
            // second of the hour for the arithmetic below.
            SimpleDateFormat formattedDate = new SimpleDateFormat("mm:ss");
            sTime = formattedDate.format(Calendar.getInstance().getTime());
            Date dateToReturn = formattedDate.parse(sTime);
            Calendar c = Calendar.getInstance();
            c.setTime(dateToReturn);
            int min = c.get(Calendar.MINUTE);
            int sec = c.get(Calendar.SECOND);
            // Worked example at 12:20: iDiff is 2, iSecDiff is 40, iAdd is 5 - 2 - 1 = 2, so the
            // result is (120 + 40 + 300) * 1000 = 460000 ms, ending at 20:00.
            int iDiff = min % 5;
            int iSecDiff = 60 - sec;
            int iAdd = 0;
            // At an exact boundary such as 10:00, iDiff is 0, iAdd is 4 and iSecDiff is 60, giving
            // (240 + 60 + 300) * 1000 = 600000 ms, also ending at 20:00.
            if (iDiff != 0) {
                iAdd = 5 - iDiff - 1;
            } else {
                iAdd = 4 + iDiff;
            }
            nMilliSeconds = ((iAdd * 60) + iSecDiff + 300) * 1000;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return nMilliSeconds;
    }


    /**
     * Replaces the shown key with MyClass.main's result for the given lock ID and restarts the
     * countdown from calculateTime, so the new key also expires at the next window boundary.
     */
    public void generateKey(int nLockID) {
        DecimalFormat df = new DecimalFormat("00");
        int GeneratedKey = MyClass.main(nLockID);
        tv_key.setText(String.valueOf(GeneratedKey));
        tv_timelimit.setText("00:00");
        long totalTimeInSec = calculateTime();
        long timeInterval = 1000;
        // The old timer is cancelled before the field is replaced; otherwise its onFinish would
        // still fire and blank the new key.
        timer.cancel();
        System.gc();
        timer = new CountDownTimer(totalTimeInSec, timeInterval) {
            @SuppressLint("SetTextI18n")
            @Override
            public void onTick(long millisUntilFinished) {
                long val = millisUntilFinished / 1000;
                long val2 = val % 60;
                // Unlike the first timer, both parts are zero-padded with "00", e.g. 7 minutes 5
                // seconds shows as "07 : 05".
                tv_timelimit.setText(df.format(val / 60) + " : " + df.format(val2));
            }

            @Override
            public void onFinish() {
                tv_key.setText("000000");
                tv_timelimit.setText("00:00");
            }
        }.start();
    }

    /**
     * Reads a string from MainActivity's shared preferences, returning the given value when the
     * key is absent.
     */
    public String getData(String key,String value) {
        return MainActivity.preferences.getString(key,value);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.e("PinScreen", "onResume");
        // Registering with MainActivity.RECEIVER_PERMISSION means only senders holding that
        // permission reach this receiver.
        getActivity().registerReceiver(mBroadcastReceiver, makeIntentFilter(), MainActivity.RECEIVER_PERMISSION, null);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("PinScreen", "OnPause");
        // Leaving the screen always drops any BLE link and closes the progress dialog, so no
        // unlock continues in the background.
        MainActivity.sBleService.disconnectReq();
        mProgressDialog.dismiss();
        getActivity().unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Handles BLE service events and this class's own bonding broadcasts on the main thread; which
     * step of the unlock runs next depends on the action received.
     */
    @SuppressLint("SetTextI18n")
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("PinScreen Action : ", action);
            BleService mBleService;
            switch (action) {
                case "jp.co.toshiba.semicon.sapp01.BLE_SERVICE_DISCOVERED_SOS":
                    break;
                case "jp.co.toshiba.semicon.sapp01.BLE_CHAR_W_CONSOLE": {
                    // The console write result ends the wait that began when the device was
                    // picked, so the progress dialog is closed before either outcome is shown.
                    mProgressDialog.cancel();
                    if (intent.hasExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA")) {
                        /* extra data present: the lock accepted the key */
                        timer.cancel();
                        tv_timelimit.setText("00:00");
                        tvTitle.setText("Key expired. Refresh to generate new key");
                        tvTitle.setTextColor(getResources().getColor(R.color.Red));

                        Toast.makeText(getActivity(), "Unlock Success", Toast.LENGTH_SHORT).show();
                    } else {
                        /* if no additional intent data, use this */
                        tvTitle.setText("PIN valid for the next");
                        tvTitle.setTextColor(getResources().getColor(R.color.text_color));
                        Toast.makeText(getActivity(), "Failed to unlock", Toast.LENGTH_SHORT).show();
                        generateKey(Integer.parseInt(sLockID));
                    }
                    // The link is dropped after every write result; each unlock attempt connects
                    // again from scratch.
                    MainActivity.sBleService.disconnectReq();
                    break;
                }
                // On connect the receiver waits 2.5 seconds before looking up the console
                // characteristic, and this wait blocks the main thread because onReceive runs
                // there.
                case "jp.co.toshiba.semicon.sapp01.BLE_CONNECTED":
                    mProgressDialog.setMessage("Please wait.. Unlocking");
                    mBleService = MainActivity.sBleService;
                    if (mBleService != null) {
                        try {
                            Thread.sleep(2500);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        final BluetoothGattCharacteristic ch = mBleService.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_CONSOLE);
                        // If the lock does not expose the console characteristic, the attempt ends
                        // with a disconnect and a message rather than a write.
                        if (ch == null) {
                            try {
                                Thread.sleep(800);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            MainActivity.sBleService.disconnectReq();
                            mProgressDialog.dismiss();
                            Toast.makeText(getActivity(), R.string.str_CharaNotFound, Toast.LENGTH_SHORT).show();
                            break;
                        }
                        String data = null;
                        try {
                            data = tv_key.getText().toString();
                        } catch (NullPointerException e) {
                            Toast.makeText(getActivity(), "Could not get a string.", Toast.LENGTH_LONG).show();
                            break;
                        }
                        // The regex matches any string holding at least one non-ASCII character;
                        // in that case nothing is written and the link stays open.
                        if (data.matches("^.*[^\\p{ASCII}].*")) {
                            Toast.makeText(getActivity(), "Maybe unsupported character is used.", Toast.LENGTH_LONG).show();
                            break;
                        }
                        // the lock expects the key terminated by '#'
                        data += "#";
                        // For a shown key of 123456 the value written is "123456#"; the
                        // BLE_CHAR_W_CONSOLE broadcast reports the result.
                        ch.setValue(data);
                        mBleService.writeCharacteristic(ch);
                    }
                    break;
                case "jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED":
                    mProgressDialog.dismiss();
                    // Both disconnect actions re-enable the Unlock button and close any progress
                    // dialog.
                    btn_Unlock.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.str_Disconnected, Toast.LENGTH_SHORT).show();
                    break;
                case "jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED_LL":
                    mProgressDialog.dismiss();
                    btn_Unlock.setEnabled(true);
                    Toast.makeText(getActivity(), R.string.str_Disconnected, Toast.LENGTH_SHORT).show();
                    break;
                // Bonding polls the device for up to 30 seconds, so it runs on its own thread
                // rather than in onReceive.
                case BONDING_START:
                    WaitForBondingThread waitBondingTh = new WaitForBondingThread(mSelectedDevice);
                    waitBondingTh.start();
                    break;
                // After a successful bond, connectReq is sent here and then again inside
                // bleConnect, which also stops the scan and clears the list of the dialog fragment
                // kept in mMyDialogFragment.
                case BONDING_EXIT:
                    mProgressDialog.cancel();
                    MainActivity.sBleService.connectReq(mSelectedDevice.getAddress());
                    mMyDialogFragment.bleConnect(mSelectedDevice);
                    break;
                case BONDING_ERR_EXIT0:
                    break;
                case BONDING_ERR_EXIT1:
                    // ERR_EXIT1 is sent after three createBond attempts have each fallen back to
                    // no bond; ERR_EXIT2 is sent when 30 seconds pass without a bond.
                    mProgressDialog.cancel();
                    Toast.makeText(getActivity(), "3 times CANCEL", Toast.LENGTH_LONG).show();
                    break;
                case BONDING_ERR_EXIT2:
                    mProgressDialog.cancel();
                    Toast.makeText(getActivity(), "Timeout", Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Lists the actions mBroadcastReceiver acts on; an action missing from this filter never
     * reaches onReceive.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_SERVICE_DISCOVERED_SOS");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_CHAR_W_CONSOLE");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_CONNECTED");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED_LL");
        intentFilter.addAction(BONDING_START);
        intentFilter.addAction(BONDING_EXIT);
        intentFilter.addAction(BONDING_ERR_EXIT1);
        intentFilter.addAction(BONDING_ERR_EXIT2);
        return intentFilter;
    }

    /**
     * Writes one string into MainActivity's shared preferences.
     */
    public void setData(String key, String value) {
        SharedPreferences.Editor editor = MainActivity.preferences.edit();
        editor.putString(key, value);
        editor.apply();
        editor.commit();
    }

    /**
     * Drives createBond on one device and reports the outcome only through broadcasts, so its
     * result always reaches the UI through mBroadcastReceiver.
     */
    private class WaitForBondingThread extends Thread {
        BluetoothDevice mBtDevice;

        WaitForBondingThread(BluetoothDevice btDevice) {
            mBtDevice = btDevice;
        }

        /**
         * Polling runs once a second, allows at most three createBond calls, and gives up after 30
         * seconds spent in the no-bond state.
         */
        private static final int BOND_CHECK_INTERVAL = 1000;
        private static final int BONDING_REPEAT_COUNT_MAX = 3;
        private static final int BOND_CHECK_TIME_MAX = 30000;

        @Override
        public void run() {
            // cnt counts createBond calls and time counts milliseconds polled; bonding records
            // whether the last poll saw BOND_BONDING.
            int bond, time = 0, cnt = 0;
            boolean bonding = false;

            if (mBtDevice == null) {
                MyDialogFragment.broadcast(BONDING_ERR_EXIT0);
                return;
            }

            // createBond returning false means no bonding attempt was started, so the thread
            // reports ERR_EXIT0 and stops.
            if (!mBtDevice.createBond()) {
                MyDialogFragment.broadcast(BONDING_ERR_EXIT0);
                return;
            }
            cnt++;
            do {
                MainActivity.threadSleep(BOND_CHECK_INTERVAL);
                bond = mBtDevice.getBondState();
                time += BOND_CHECK_INTERVAL;

                // Seeing BOND_BONDING marks an attempt in progress, so that a later drop back to
                // BOND_NONE counts as a failed try.
                if (bond == BluetoothDevice.BOND_BONDING) {
                    bonding = true;
                } else if (bond == BluetoothDevice.BOND_NONE) {
                    // The try count is checked before the timeout, so after three failed attempts
                    // ERR_EXIT1 is sent even if 30 seconds have also passed.
                    if (cnt >= BONDING_REPEAT_COUNT_MAX) {
                        MyDialogFragment.broadcast(BONDING_ERR_EXIT1);
                        break;
                    } else if (time >= BOND_CHECK_TIME_MAX) {
                        MyDialogFragment.broadcast(BONDING_ERR_EXIT2);
                        break;
                    }
                    // bonding was attempted and dropped back to none: retry
                    if (bonding) {
                        if (!mBtDevice.createBond()) {
                            MyDialogFragment.broadcast(BONDING_ERR_EXIT0);
                            break;
                        }
                        cnt++;
                    }
                    // Clearing the flag means a retry happens only once per drop from BOND_BONDING
                    // to BOND_NONE, not on every poll that sees no bond.
                    bonding = false;
                }
            } while (bond != BluetoothDevice.BOND_BONDED);

            // The loop can also end through a break on failure, so BONDING_EXIT is sent only when
            // the last state read was BOND_BONDED.
            if (bond == BluetoothDevice.BOND_BONDED) {
                MyDialogFragment.broadcast(BONDING_EXIT);
            }
        }
    }

    /**
     * Lists scanned BLE devices in a dialog and, on a pick, either asks to bond or connects; it
     * shares the outer class's statics for the selected device, the progress dialog and the
     * broadcast context.
     */
    public static class MyDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {
        ListView mylist;
        private BluetoothAdapter mBTAdapter;
        private BluetoothLeScanner mBTLeScanner;
        private DeviceAdapter mDeviceAdapter;
        private String mDeviceAddress, mDeviceName;
        private ScanCallback mScanCallback;
        /**
         * Guards the scan callbacks so that results arriving after stopScan do not add rows to the
         * list.
         */
        private boolean mIsScanning;
        int nLockID, GeneratedKey;
        private BluetoothAdapter.LeScanCallback mLeScanCallback;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mIsScanning = false;
            mDeviceAddress = null;
            mDeviceName = null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.dialog_fragment, container, false);
            mylist = v.findViewById(R.id.list);
            getDialog().setTitle("Bluetooth devices");
            // The lock ID and key are read from the arguments but not used by the scan or connect
            // code below.
            GeneratedKey = getArguments().getInt("GeneratedKey");
            nLockID = getArguments().getInt("LockID");
            // From Lollipop on, results come through ScanCallback on the BluetoothLeScanner; older
            // versions use the adapter's LeScanCallback.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, final ScanResult result) {
                        // Scan results come on a Bluetooth thread, so updates to the adapter are
                        // moved to the UI thread through the static aActivity.
                        aActivity.runOnUiThread(new Runnable() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            @Override
                            public void run() {
                                if ((mIsScanning) && mDeviceAdapter != null && result.getDevice() != null) {
                                    mDeviceAdapter.update(result.getDevice(), result.getRssi());
                                }
                            }
                        });
                    }
                };
            } else {
                mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice newDevice, final int newRssi, byte[] newScanRecord) {
                        aActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((mIsScanning) && mDeviceAdapter != null && newDevice != null) {
                                    mDeviceAdapter.update(newDevice, newRssi);
                                }
                            }
                        });
                    }
                };
            }
            // The scan starts here, before onActivityCreated creates mDeviceAdapter, so the
            // callbacks skip any results that arrive before the adapter exists.
            startScan();
            return v;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Each dialog starts with an empty list; DeviceAdapter.update fills it from scan
            // results.
            mDeviceAdapter = new DeviceAdapter(getActivity(), new ArrayList<ScannedDevice>());
            mylist.setAdapter(mDeviceAdapter);
            mylist.setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The picked device is stored in the outer static mSelectedDevice, which BONDING_START
            // and BONDING_EXIT later read.
            ScannedDevice selected = mDeviceAdapter.getItem(position);
            if (selected != null) {
                mSelectedDevice = selected.getDevice();
                bondingOrConnecting();
                mProgressDialog.setMessage("Please Wait.. Establishing BT connection");
            }
            // The scan stops and the dialog is dismissed whatever was picked; the confirm
            // AlertDialog shown by bondingOrConnecting stays up.
            stopScan();
            dismiss();
        }

        /* Closed with back or outside, the list stops its scan too. */
        @Override
        public void onDestroy() {
            stopScan();
            super.onDestroy();
        }

        /**
         * Does nothing if a scan is already running or the service gives no adapter; a rescan
         * first empties the old list.
         */
        private void startScan() {
            if (mDeviceAdapter != null) {
                mDeviceAdapter.clear();
            }
            mBTAdapter = MainActivity.sBleService.getBtAdapter();
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                mBTLeScanner = mBTAdapter.getBluetoothLeScanner();
            // On Lollipop and later, startLeScan is also called with mLeScanCallback, which is
            // only created on older versions.
            if ((mBTAdapter != null) && (!mIsScanning)) {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mBTLeScanner != null)
                        mBTLeScanner.startScan(mScanCallback);
                    mBTAdapter.startLeScan(mLeScanCallback);
                } else
                    mBTAdapter.startLeScan(mLeScanCallback);
                mIsScanning = true;
            }
        }

        private void stopScan() {
            if (mBTAdapter != null) {
                // The flag is cleared before the scanner is stopped, so results still queued for
                // the UI thread are dropped.
                mIsScanning = false;
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mBTLeScanner != null)
                        mBTLeScanner.stopScan(mScanCallback);
                } else
                    mBTAdapter.stopLeScan(mLeScanCallback);
            }
        }

        private void bleDisconnect() {
            MainActivity.sBleService.disconnectReq();
        }

        /**
         * Stops scanning, empties the list and asks the service to connect; the outcome arrives
         * later as a BLE_CONNECTED or BLE_DISCONNECTED broadcast.
         */
        void bleConnect(BluetoothDevice btDevice) {
            stopScan();
            mDeviceAdapter.clear();
            mDeviceAdapter.notifyDataSetChanged();
            mDeviceAddress = btDevice.getAddress();
            mDeviceName = btDevice.getName();
            // A device with no advertised name gets the placeholder name "SAPPHIRE ?".
            if (mDeviceName == null) mDeviceName = "SAPPHIRE ?";
            MainActivity.sBleService.connectReq(mDeviceAddress);
        }

        /**
         * Picks the next step from the bond state: an unbonded device goes through bonding first,
         * while a bonded one connects directly if the service is not already connected.
         */
        private void bondingOrConnecting() {
            int bond = mSelectedDevice.getBondState();
            final String deviceAddress = mSelectedDevice.toString();
            final String deviceName = mSelectedDevice.getName();
            sMacID = deviceAddress;
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            // A device in BOND_BONDING, or a bonded one while the service is connected, gets no
            // prompt, so picking it does nothing beyond closing the list.
            if (bond == BluetoothDevice.BOND_NONE) {
                builder.setMessage("Do you want to unlock " + deviceName + "?");
                builder.setPositiveButton(getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopScan();
                        if (mDeviceAdapter != null) {
                            mDeviceAdapter.clear();
                            mDeviceAdapter.notifyDataSetChanged();
                        }
                        // Bonding is not started here but by the receiver on BONDING_START, which
                        // runs WaitForBondingThread on mSelectedDevice.
                        broadcast(BONDING_START);
                        mProgressDialog.setMessage("Please wait.. Establishing BT connection");
                        mProgressDialog.show();
                    }
                });
                builder.setNegativeButton(getString(R.string.str_No), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
            } else if (bond == BluetoothDevice.BOND_BONDED) {
                // The status is compared with BluetoothProfile.STATE_CONNECTED, so a bonded device
                // is only offered for connection when no link is up.
                if (MainActivity.sBleService.getStatus() != BluetoothProfile.STATE_CONNECTED) {
                    builder.setMessage("Do you want to unlock " + deviceName + "?");
                    builder.setPositiveButton(getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            mProgressDialog.setMessage("Please wait.. Establishing BT connection");
                            mProgressDialog.show();
                            bleConnect(mSelectedDevice);
                        }
                    });
                    builder.setNegativeButton(getString(R.string.str_No), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.show();
                }
            }
        }

        /**
         * Sends a plain intent with the given action from the static cContext; the receiver only
         * gets it while this screen's PinScreen is resumed and registered.
         */
        public static void broadcast(String action) {
            Intent intent = new Intent(action);
            cContext.sendBroadcast(intent);
        }
    }
}
