/*
 * Gives tests user-level actions on the app: start it from the splash screen, let main-looper time
 * pass, read views and toasts, find dialogs, press Back, switch Bluetooth off and send broadcasts
 * from another app. The splash and main activity controllers are kept in static fields so tests
 * can drive their lifecycle later. Everything runs on Robolectric's paused main looper, so most
 * actions end with idle to run what they queued.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/* The phone as a person uses it: the app started from its splash, time let pass, screens read. */
class Phone {
    static ActivityController<SplashScreen> splash;
    static ActivityController<MainActivity> main;

    static MainActivity start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        splash = Robolectric.buildActivity(SplashScreen.class).setup();
        pass(3000);
        // MainActivity is built from the intent the splash started within 3 seconds of looper
        // time.
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup();
        return main.get();
    }

    static void pass(long millis) {
        // Advances the looper's clock and runs every task due by then, timers included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void idle() {
        // Runs only tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static DialogFragment dialog(MainActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static void back(DialogFragment dialog) {
        dialog.getDialog().onBackPressed();
        idle();
    }

    static void bluetoothOff() {
        // Turning off always-available scanning too means no LE scan can run with the adapter off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    }

    static boolean scanning() {
        return !shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty();
    }

    /* Another app on the phone sends one of the lock's actions, with `data` as its reply. */
    static void broadcastFromOtherApp(String action, String data) throws PackageManager.NameNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        // The sender must be a distinct installed package, so the broadcast comes from outside
        // this app.
        shadowOf(app.getPackageManager()).installPackage(other);
        app.createPackageContext(other.packageName, 0).sendBroadcast(new Intent("jp.co.toshiba.semicon.sapp01." + action)
                .putExtra("jp.co.toshiba.semicon.sapp01.EXTRA_DATA", data));
        idle();
    }
}
