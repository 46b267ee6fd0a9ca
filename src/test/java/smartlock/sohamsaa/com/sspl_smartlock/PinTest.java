/*
 * Checks PIN generation from the user's side and MyClass's key rules directly. generatePin starts
 * the app, types a lock ID and presses the button, and screen reads which fragment fills the
 * container. The UI tests follow the PIN screen through its countdown, expiry and refresh, and
 * back to editing. pinFollowsLockIdAndFiveMinuteWindow moves the default time zone so the clock
 * sits in the middle of a window, which keeps consecutive PINs in the same window. It restores the
 * zone afterwards.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.sohamsaa.MyClass;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PinTest {

    static MainActivity generatePin(String lockId) {
        MainActivity activity = Phone.start();
        ((EditText) activity.findViewById(R.id.et_lockId)).setText(lockId);
        Phone.click(activity, R.id.btn_generatePIN);
        return activity;
    }

    static Object screen(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void generatePinOpensPinScreen() {
        MainActivity activity = generatePin("42");
        assertTrue(screen(activity) instanceof PinScreen);
        // The ID is shown zero-padded to six digits.
        assertEquals("000042", Phone.text(activity, R.id.tv_lockId));
        assertEquals(String.valueOf(MyClass.main(42)), Phone.text(activity, R.id.tv_key));
        assertEquals("Smart Lock", Phone.text(activity, R.id.tv_appName));
    }

    @Test
    public void emptyLockIdShowsErrorAndStaysHome() {
        MainActivity activity = generatePin("");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_errormesg).getVisibility());
        assertTrue(screen(activity) instanceof HomeScreen);
    }

    @Test
    public void pinScreenCountsDownExpiresRefreshesAndEdits() {
        MainActivity activity = generatePin("42");
        Phone.pass(1000);
        // the end of the window after the current one: between 5 and 10 minutes away
        assertTrue(Phone.text(activity, R.id.tv_timelimit), Phone.text(activity, R.id.tv_timelimit).matches("[4-9] : \\d{1,2}"));
        // Ten more minutes put the PIN past its end, so it shows as zeros with no time left.
        Phone.pass(600_000);
        assertEquals("000000", Phone.text(activity, R.id.tv_key));
        assertEquals("00:00", Phone.text(activity, R.id.tv_timelimit));

        Phone.click(activity, R.id.iv_refresh);
        // Refresh computes the PIN again for the current window.
        assertEquals(String.valueOf(MyClass.main(42)), Phone.text(activity, R.id.tv_key));
        assertEquals("PIN valid for the next", Phone.text(activity, R.id.tvTitle));
        Phone.pass(1000);
        // After a refresh the minutes are shown zero-padded.
        assertTrue(Phone.text(activity, R.id.tv_timelimit).matches("0[4-9] : \\d\\d"));

        Phone.click(activity, R.id.iv_editlockid);
        assertTrue(screen(activity) instanceof HomeScreen);
    }

    @Test
    public void pinFollowsLockIdAndFiveMinuteWindow() {
        TimeZone saved = TimeZone.getDefault();
        try {
            // shift the local clock to the middle of a five-minute window
            long now = Calendar.getInstance().getTimeInMillis();
            // now % 300000 is how far UTC is into its five-minute window, and an offset of 150000
            // minus that puts local time 150 s in. For example, 200000 ms in gives -50000, a zone
            // 50 s behind.
            int middle = (int) (150_000 - now % 300_000);
            TimeZone.setDefault(new SimpleTimeZone(middle, "middle"));
            int pin = MyClass.main(42);
            assertTrue(pin >= 100000 && pin <= 999999);
            // Two calls now cannot straddle a window edge, so the same ID gives the same PIN.
            assertEquals(pin, MyClass.main(42));
            assertNotEquals(pin, MyClass.main(43));
            // Exactly one window later.
            TimeZone.setDefault(new SimpleTimeZone(middle + 300_000, "next window"));
            assertNotEquals(pin, MyClass.main(42));
        } finally {
            TimeZone.setDefault(saved);
        }
        // The reset key depends only on the serial.
        int key = MyClass.reset(12345678);
        assertTrue(key >= 1000 && key <= 9999);
        assertEquals(key, MyClass.reset(12345678));
        assertNotEquals(key, MyClass.reset(12345679));
    }
}
