/*
 * Screen with two jobs: a user name and password check that opens SettingScreen, and a lock reset
 * done over Bluetooth LE. The reset runs in order: the reset button registers mBroadcastReceiver
 * and opens MyDialogFragment, which scans and connects to a chosen device through
 * MainActivity.sBleService. The connect broadcast makes the receiver enable notification on the
 * battery-level characteristic. A notified value feeds MyClass.reset to fill nFinalResetKey, and
 * the descriptor-write broadcast opens ResetKeyFragment, which checks the typed key and writes a
 * reset command. The nested dialogs are static and reach this screen only through the static
 * fields that onCreateView sets first.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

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
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ble.BleService;
import ble.BleServiceConstants;
import ble.DeviceAdapter;
import ble.ScannedDevice;

import com.sohamsaa.MyClass;

import java.util.ArrayList;

public class LoginActivity extends Fragment {
    private EditText et_userName;
    private EditText et_password;
    /**
     * Set in onCreateView; the static ResetKeyFragment builds its confirmation dialog with it and
     * MyDialogFragment.broadcast sends through it, so it holds whatever context the most recently
     * created screen saw.
     */
    public static Context cContext;
    /**
     * Tracks whether mBroadcastReceiver is registered, so onPause unregisters only once;
     * unregistering a receiver that is not registered throws IllegalArgumentException.
     */
    boolean isRegistered;
    /**
     * One progress dialog shared by this screen, the receiver and both nested dialogs; each
     * onCreateView replaces it with a new one bound to the current activity.
     */
    static ProgressDialog mProgressDialog;
    /**
     * Reset key computed by MyClass.reset from the lock's notified value; ResetKeyFragment
     * compares typed input against it and puts it into the reset command.
     */
    static int nFinalResetKey;
    /**
     * MyDialogFragment's scan callbacks post through this activity to the UI thread, since scan
     * results may arrive off the main thread.
     */
    static Activity aActivity;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.login_screen, container, false);

        final ImageView iv_password = view.findViewById(R.id.iv_password);
        et_userName = view.findViewById(R.id.et_userName);
        et_password = view.findViewById(R.id.et_password);

        Button btn_proceed = view.findViewById(R.id.btn_proceed);
        final TextView tv_errorMsg = view.findViewById(R.id.tv_errorMsg);
        Button btn_reset = view.findViewById(R.id.btn_reset);

        MainActivity.tv_appName.setText("Smart Lock");
        cContext = getContext();
        aActivity = getActivity();
        mProgressDialog = new ProgressDialog(getActivity());
        // Touches outside do not close the dialog, so it stays up until the receiver or a button
        // handler dismisses or cancels it.
        mProgressDialog.setCanceledOnTouchOutside(false);
        // Overrides the title set a few lines above, so the title shown is "Lock Settings".
        MainActivity.tv_appName.setText("Lock Settings");
        isRegistered = false;

        btn_reset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set before registering so onPause will unregister; only senders
                // holding MainActivity.RECEIVER_PERMISSION can reach the receiver.
                isRegistered = true;
                getActivity().registerReceiver(mBroadcastReceiver, makeIntentFilter(), MainActivity.RECEIVER_PERMISSION, null);
                // Opens the scanning device list; the rest of the reset continues from broadcasts
                // to mBroadcastReceiver, not from this handler.
                MyDialogFragment mMyDialogFragment = new MyDialogFragment();
                FragmentManager fm = getActivity().getSupportFragmentManager();
                mMyDialogFragment.show(fm, "Alert Dialog Fragment");
            }
        });

        iv_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null transformation means the password is shown as plain text; each tap flips
                // between masked and plain and swaps the icon to match.
                if (et_password.getTransformationMethod() == null) {
                    et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    iv_password.setImageResource(R.drawable.hide);
                } else {
                    et_password.setTransformationMethod(null);
                    iv_password.setImageResource(R.drawable.view);
                }
            }
        });

        btn_proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String sUserID = et_userName.getText().toString();
                String sPassword = et_password.getText().toString();

                // These two checks only set or clear error markers on the fields; they do not
                // decide whether the login below proceeds.
                if (!sUserID.isEmpty() && sUserID.length() >= 4) {
                    et_userName.setError(null);
                } else et_userName.setError("please enter valid User Name");

                if (!sPassword.isEmpty() && sPassword.length() >= 4) {
                    et_password.setError(null);
                } else et_password.setError("please enter valid User Name");

                // Proceeds only for one fixed user name and any password of exactly 4 characters;
                // the password travels to SettingScreen under "sPass".
                if (sUserID.equals("smartdemo") && sPassword.length() == 4) {
                    InputMethodManager inputManager = (InputMethodManager) getContext()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    FragmentManager fragmentManager = getFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    Bundle mBundle = new Bundle();
                    mBundle.putString("sPass", sPassword);
                    SettingScreen mSettingScreen = new SettingScreen();
                    mSettingScreen.setArguments(mBundle);
                    // Uses add rather than replace, so this screen stays in the container under
                    // SettingScreen; the back-stack entry is named with the string "null", not a
                    // null name.
                    fragmentTransaction.add(R.id.container, mSettingScreen);
                    fragmentTransaction.addToBackStack("null");
                    fragmentTransaction.commit();
                } else tv_errorMsg.setVisibility(View.VISIBLE);
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.e("LoginActivity", "OnPause");
        // Leaving the screen drops the BLE connection, closes the progress dialog and unregisters
        // the receiver, so no reset broadcast is handled while paused.
        MainActivity.sBleService.disconnectReq();
        mProgressDialog.dismiss();
        if (isRegistered) {
            getActivity().unregisterReceiver(mBroadcastReceiver);
            isRegistered = false;
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects again on destroy, in case onPause was not the last step before it.
        bleDisconnect();
        mProgressDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Drives the reset flow from the BLE service's broadcasts; each case below reacts to one stage
     * of connect, notify, descriptor write, console write or disconnect.
     */
    private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.e("LoginActivity action: ", action);
            // The service may be null; only the connect case and the notify case test for it
            // before use.
            BleService service = MainActivity.sBleService;

            switch (action) {

                case "jp.co.toshiba.semicon.sapp01.BLE_CONNECTED":
                    mProgressDialog.setMessage("Please wait.. Fetching lock details");
                    try {
                        // Waits 800 ms after the connect broadcast before looking up the
                        // characteristic.
                        Thread.sleep(800);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (service != null) {
                        // Looks up the battery-level characteristic of the battery service; if it
                        // is missing the dialog closes and the flow stops here, and if the service
                        // is null nothing happens at all.
                        BluetoothGattCharacteristic ch = service.getCharacteristicByUuid(BleServiceConstants.SERVICE_BATTERY, BleServiceConstants.CHARA_BATTERY_LV);
                        if (ch != null) {
                            mProgressDialog.setMessage("Please Wait.. Fetching lock details..");
                            mProgressDialog.show();
                            service.enableNotification(ch);
                        } else mProgressDialog.dismiss();
                    }
                    break;
                case "jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED":
                    Toast.makeText(getActivity(), R.string.str_Disconnected, Toast.LENGTH_SHORT).show();
                    mProgressDialog.dismiss();
                    break;
                case "jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED_LL":
                    Toast.makeText(getActivity(), R.string.str_Disconnected, Toast.LENGTH_SHORT).show();
                    // The link-layer disconnect uses cancel instead of dismiss, which also fires a
                    // cancel listener if the dialog has one.
                    mProgressDialog.cancel();
                    break;
                case "jp.co.toshiba.semicon.sapp01.BLE_CHAR_W_CONSOLE":
                    mProgressDialog.cancel();
                    // Result of the console write sent by ResetKeyFragment; a non-null data extra
                    // is reported as success, a null one as failure.
                    String hexString1 = intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA");
                    if (hexString1 != null)
                        Toast.makeText(getActivity(), "Reset Success", Toast.LENGTH_SHORT).show();
                    else
                        Toast.makeText(getActivity(), "Reset Failed", Toast.LENGTH_SHORT).show();
                    break;
                case "jp.co.toshiba.semicon.sapp01.BLE_DESC_W_BATTERY_LV":
                    String hexString = intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA");
                    Log.e("BLE_DESC_W_BATTERY_LV",String.valueOf(hexString));
                    if (hexString != null) {
                        mProgressDialog.dismiss();
                        // The hex string must convert to at least two bytes, since both bytes[0]
                        // and bytes[1] are read.
                        byte[] bytes = BleService.hexStringToBinary(hexString);
                        // 01 00 is the standard client-configuration value that turns
                        // notifications on, so the key dialog opens only after notification is
                        // enabled; other values, such as 00 00 written when notification is turned
                        // off below, are only logged.
                        if (bytes[0] == 0x01 && bytes[1] == 0x00) {
                            ResetKeyFragment resetKeyFragment = new ResetKeyFragment();
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            resetKeyFragment.show(fragmentManager, "Alert Dialog fragment");
                        } else
                            Log.e("Received Data",hexString);
                    }
                    break;
                case "jp.co.toshiba.semicon.sapp01.BLE_CHAR_N_BATTERY_LV":
                    String hexData = intent.getStringExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA");
                    Log.e("BLE_CHAR_N_BATTERY_LV",hexData);
                    if (hexData != null) {
                        // The notified string is parsed as a decimal integer, so "1234" becomes
                        // 1234 before MyClass.reset turns it into the reset key.
                        nFinalResetKey = MyClass.reset(Integer.parseInt(hexData));
                        if (MainActivity.sBleService != null) {
                            BluetoothGattCharacteristic ch = MainActivity.sBleService.getCharacteristicByUuid(BleServiceConstants.SERVICE_BATTERY, BleServiceConstants.CHARA_BATTERY_LV);
                            // Turns notification off after one value, so the key is taken from the
                            // first notification; turning it off causes another descriptor-write
                            // broadcast, which the case above only logs.
                            if (ch != null)
                                MainActivity.sBleService.disableNotificationIndication(ch);
                            else mProgressDialog.dismiss();
                        }
                    }
                    break;

                // Service discovery is subscribed to but needs no action here.
                case "jp.co.toshiba.semicon.sapp01.BLE_SERVICE_DISCOVERED_SOS":
                default:
                    break;
            }
        }
    };

    private void bleDisconnect() {
        MainActivity.sBleService.disconnectReq();
    }

    /**
     * Each action added here must match a case string in the receiver exactly, or that broadcast
     * is never delivered or never handled.
     */
    private static IntentFilter makeIntentFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_CONNECTED");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_DISCONNECTED_LL");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_SERVICE_DISCOVERED_SOS");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_CHAR_W_CONSOLE");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_DESC_W_BATTERY_LV");
        intentFilter.addAction("jp.co.toshiba.semicon.sapp01.BLE_CHAR_N_BATTERY_LV");
        return intentFilter;
    }

    /**
     * Dialog that asks for the reset key, confirms with a second dialog, and writes the reset
     * command to the lock's console characteristic.
     */
    public static class ResetKeyFragment extends DialogFragment {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.custom_input, container, false);
            final EditText etCustomInput = view.findViewById(R.id.etCustomInput);
            etCustomInput.setHint("Please enter the Reset Key");
            // getDialog is non-null here because the fragment is opened with show, which creates
            // its dialog.
            getDialog().setTitle("Reset Lock");
            Button btnUpdate = view.findViewById(R.id.btnView_update);
            Button btnCancel = view.findViewById(R.id.btnView_cancel);
            btnUpdate.setText("RESET");

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Built on cContext, the outer screen's context, because this static class
                    // holds no reference to that screen.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(cContext);
                    alertDialogBuilder.setTitle("Reset Smart Lock");
                    alertDialogBuilder.setMessage("This will reset the lock to its default values. Are you sure?")
                            .setCancelable(false)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    mProgressDialog.setMessage("Please Wait.. Resetting Lock");
                                    String sResetKey = etCustomInput.getText().toString();
                                    // The length test runs first, so input that is not 4
                                    // characters never reaches parseInt; for example, typed "0042"
                                    // parses to 42 and matches a key of 42.
                                    if (sResetKey.length() == 4 && Integer.parseInt(sResetKey) == nFinalResetKey) {
                                        dismiss();
                                        BleService service = MainActivity.sBleService;
                                        if (service != null) {
                                            BluetoothGattCharacteristic ch = service.getCharacteristicByUuid(BleServiceConstants.SERVICE_SAPPHIRE_ORIGINAL, BleServiceConstants.CHARA_CONSOLE);
                                            if (ch != null) {
                                                mProgressDialog.show();
                                                // The command wraps the key, so a key of 42 gives
                                                // "*9*42#"; the lock's reply comes back as the
                                                // console-write broadcast.
                                                String sResetCmd = "*9*" + nFinalResetKey + "#";
                                                ch.setValue(sResetCmd);
                                                service.writeCharacteristic(ch);
                                                // Sets SettingScreen's static operation code to 3
                                                // after the reset command has been queued.
                                                SettingScreen.nOperationCode = 3;
                                            } else {
                                                mProgressDialog.dismiss();
                                                Toast.makeText(getActivity(), "Please connect to BT device", Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    } else {
                                        mProgressDialog.dismiss();
                                        Toast.makeText(getActivity(), "Invalid Reset Key. Please check the reset key and try again", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
            return view;
        }
    }

    /**
     * Lists nearby BLE devices while scanning; tapping one stops the scan, closes the list and may
     * ask to connect through MainActivity.sBleService. Lollipop and later use the
     * BluetoothLeScanner callback, older versions use the adapter's LeScanCallback.
     */
    public static class MyDialogFragment extends DialogFragment implements AdapterView.OnItemClickListener {

        private BluetoothAdapter mBTAdapter;
        private BluetoothLeScanner mBTLeScanner;
        /**
         * Blocks a second startScan while set, and once stopScan clears it, results already posted
         * to the UI thread are dropped.
         */
        private boolean mIsScanning;

        private String mDeviceAddress;
        private String mDeviceName;
        ListView mylist;

        private DeviceAdapter mDeviceAdapter;
        private BluetoothDevice mSelectedDevice;

        private BluetoothAdapter.LeScanCallback mLeScanCallback;
        private ScanCallback mScanCallback;

        public MyDialogFragment() {

        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mIsScanning = false;
            mDeviceAddress = null;
            mDeviceName = null;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.dialog_fragment, container, false);
            mylist = view.findViewById(R.id.list);
            getDialog().setTitle("Bluetooth devices");

            // Only the callback for the running API level is created; the other stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mScanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, final ScanResult result) {
                        aActivity.runOnUiThread(new Runnable() {
                            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                            public void run() {
                                // mDeviceAdapter is null until onActivityCreated, which runs after
                                // startScan below, so results arriving in between are dropped by
                                // this check.
                                if (mIsScanning && mDeviceAdapter != null && result.getDevice() != null) {
                                    mDeviceAdapter.update(result.getDevice(), result.getRssi());
                                }
                            }
                        });
                    }
                };
            } else {
                mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(final BluetoothDevice newDevice, final int newRssi,
                                         final byte[] newScanRecord) {
                        aActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mIsScanning && mDeviceAdapter != null && newDevice != null) {
                                    mDeviceAdapter.update(newDevice, newRssi);
                                }
                            }
                        });
                    }
                };

            }
            startScan();
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // The list starts empty and is filled by update calls from the scan callbacks.
            mDeviceAdapter = new DeviceAdapter(getActivity(), new ArrayList<ScannedDevice>());
            mylist.setAdapter(mDeviceAdapter);
            mylist.setOnItemClickListener(this);
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The scan stops and the list closes even when the item is null; bondingOrConnecting
            // opens its prompt on the activity, so the prompt outlives this dialog.
            ScannedDevice item = mDeviceAdapter.getItem(position);
            if(item != null){
                mSelectedDevice = item.getDevice();
                bondingOrConnecting();
            }
            stopScan();
            dismiss();
        }

        @Override
        public void onDestroy() {
            // closed with back or outside, the list stops its scan too
            stopScan();
            super.onDestroy();
        }

        private void startScan() {
            // sBleService must exist before the list opens; getBluetoothLeScanner returns null
            // while Bluetooth is off, which the null check on mBTLeScanner covers.
            mBTAdapter = MainActivity.sBleService.getBtAdapter();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBTLeScanner = mBTAdapter.getBluetoothLeScanner();
            }

            if (mBTAdapter != null) {
                if (!mIsScanning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (mBTLeScanner != null) {
                            mBTLeScanner.startScan(mScanCallback);
                        }
                        mBTAdapter.startLeScan(mLeScanCallback);
                    } else {
                        mBTAdapter.startLeScan(mLeScanCallback);
                    }
                    // Set after starting, so the callbacks accept results from now on.
                    mIsScanning = true;
                }
            }
        }

        private void stopScan() {
            if (mBTAdapter != null) {
                // Cleared before stopping, so results already queued on the UI thread are ignored.
                mIsScanning = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (mBTLeScanner != null) {
                        mBTLeScanner.stopScan(mScanCallback);
                    }
                } else {
                    mBTAdapter.stopLeScan(mLeScanCallback);
                }
            }
        }

        /**
         * Stops the scan, empties the list, records the device address and name, and asks the
         * service to connect; the outcome arrives as connect or disconnect broadcasts to
         * mBroadcastReceiver.
         */
        private void bleConnect(BluetoothDevice btDevice) {
            stopScan();
            mDeviceAdapter.clear();
            mDeviceAdapter.notifyDataSetChanged();
            mDeviceAddress = btDevice.getAddress();
            mDeviceName = btDevice.getName();
            if (mDeviceName == null) {
                // A device that reports no name gets this placeholder.
                mDeviceName = "SmartLock ?";
            }
            MainActivity.sBleService.connectReq(mDeviceAddress);
        }

        /**
         * Unbonded devices always get a confirm prompt, and bonded ones only while the service is
         * not connected; any other state, such as bonding in progress or already connected, shows
         * nothing.
         */
        private void bondingOrConnecting(){

            int bond = mSelectedDevice.getBondState();
            // BluetoothDevice.toString returns the hardware address, and it is stored in
            // PinScreen.sMacID before the user answers, so choosing No leaves it set.
            String deviceAddress = mSelectedDevice.toString();
            String deviceName = mSelectedDevice.getName();
            PinScreen.sMacID = deviceAddress;

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            if(bond == BluetoothDevice.BOND_NONE){

                builder.setMessage("Connect to " + deviceName + "?");
                builder.setPositiveButton(getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopScan();
                        mProgressDialog.setMessage("Please wait.. Establishing BT connection");
                        mProgressDialog.show();
                        // The unbonded path clears the list here and bleConnect clears it again.
                        mDeviceAdapter.clear();
                        mDeviceAdapter.notifyDataSetChanged();
                        bleConnect(mSelectedDevice);
                    }
                });
                builder.setNegativeButton(getString(R.string.str_No),  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
            }
            else if (bond == BluetoothDevice.BOND_BONDED && MainActivity.sBleService.getStatus() != BluetoothProfile.STATE_CONNECTED) {
                builder.setMessage("Connect to " + deviceName + "?");
                builder.setPositiveButton(getString(R.string.str_Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        mProgressDialog.setMessage("Please wait.. Establishing BT connection");
                        mProgressDialog.show();
                        bleConnect(mSelectedDevice);
                    }
                });
                builder.setNegativeButton(getString(R.string.str_No),  new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                builder.show();
            }
        }

        /**
         * Sends an intent carrying only the action through the outer screen's context.
         */
        private void broadcast(String action) {
            Intent intent = new Intent(action);
            cContext.sendBroadcast(intent);
        }
    }
}
