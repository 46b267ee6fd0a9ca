/*
 * Hosts the app's screens as fragments in R.id.container and builds what they share: the
 * BleService, the preferences and the title view, all in static fields. It starts on HomeScreen,
 * and the settings button pushes LoginActivity onto the back stack. At start it asks for the
 * location permission and for Bluetooth to be switched on.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import ble.BleService;

public class MainActivity extends AppCompatActivity {
    /**
     * Static so the fragments can reach them; each onCreate replaces them.
     */
    public static TextView tv_appName;
    public static BleService sBleService;
    public static SharedPreferences preferences;
    private static final int REQUEST_LOCATION = 1;
    private static final int REQUEST_ENABLE_BT = 2;
    /* Only this app holds it, so no other app's broadcast reaches a screen that asks for it. */
    public static final String RECEIVER_PERMISSION = "smartlock.sohamsaa.com.sspl_smartlock.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv_appName = findViewById(R.id.tv_appName);
        preferences = getSharedPreferences("SmartLock", Context.MODE_PRIVATE);
        // Built on the application context, so the static service keeps no reference to this
        // activity.
        sBleService = new BleService(getApplicationContext());

        // On re-creation the fragment manager restores the current screen itself, and replacing it
        // would drop that screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, new HomeScreen()).commit();
        }

        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Added to the back stack so Back returns to the screen shown before.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.container, new LoginActivity())
                        .addToBackStack(null)
                        .commit();
            }
        });

        // The scan finds no device without the location permission.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }
        BluetoothAdapter adapter = sBleService.getBtAdapter();
        // A phone with no Bluetooth adapter skips the request instead of failing.
        if (adapter != null && !adapter.isEnabled()) {
            startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
        }
    }

    /* Used by the bonding threads between their bond-state checks. */
    public static void threadSleep(int milliseconds) {
        // An interrupt only ends the sleep early and is printed; the caller carries on as if the
        // full time had passed.
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
