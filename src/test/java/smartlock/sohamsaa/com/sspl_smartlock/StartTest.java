/*
 * Runs the splash screen through its timed ticker. It checks that the dash row fills with stars
 * and the icon turns unlocked before MainActivity is started and the splash finishes. The captured
 * launch intent then starts MainActivity, which must show the home fragment and, with Bluetooth
 * off and no location permission, ask for both.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashCountsToUnlockedThenStartsHome() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        TextView dashes = splash.findViewById(R.id.tv_dashes);
        // The waits add up: after 350 the row is still all dashes, and after 350 + 2400 = 2750 it
        // is all stars.
        Phone.pass(350);
        assertEquals("- - - - - -", dashes.getText().toString());
        Phone.pass(2400);
        assertEquals("* * * * * *", dashes.getText().toString());
        ImageView icon = splash.findViewById(R.id.iv_locked);
        assertEquals(R.drawable.unlocked, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // At 2750 no activity has started yet; the further 300 (3050 in all) is what brings the
        // start.
        assertEquals(null, shadowOf(splash).getNextStartedActivity());
        Phone.pass(300);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // the ticker stopped at the unlocked icon: nothing is left queued for the splash
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());

        // Built from the splash's own intent, so the home screen is reached the same way the
        // splash launches it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Smart Lock", Phone.text(main, R.id.tv_appName));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeScreen);
        // Bluetooth is off and the scan's permission not granted: the app asks for both
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }
}
