package smartlock.sohamsaa.com.sspl_smartlock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/* The phone as a person uses it: the app started from its splash, time let pass, screens read. */
class Phone {
    static ActivityController<SplashScreen> splash;

    static MainActivity start() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        splash = Robolectric.buildActivity(SplashScreen.class).setup();
        pass(3000);
        return Robolectric.buildActivity(MainActivity.class, shadowOf(splash.get()).getNextStartedActivity()).setup().get();
    }

    static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static void idle() {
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
}
