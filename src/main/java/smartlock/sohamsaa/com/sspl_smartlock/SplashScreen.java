/*
 * Shows a lock splash that fills six dashes with asterisks one per tick, then turns them green
 * with an unlocked image, and opens MainActivity after three seconds. Two independent main-thread
 * timers run: one posts the navigation at 3000 ms, the other steps the animation every 300 ms with
 * nCount as its step counter.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;
import android.widget.TextView;

public class SplashScreen extends Activity {

    Handler handler;
    ImageView iv_locked;
    TextView tv_dashes;
    /**
     * Animation step, starting at the field default 0; only the repeating runnable reads and
     * advances it.
     */
    int nCount;
    private static int SPLASH_TIME_OUT = 3000;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        handler=new Handler();
        iv_locked = findViewById(R.id.iv_locked);
        tv_dashes = findViewById(R.id.tv_dashes);

        // finish() removes the splash from the back stack, so Back from MainActivity does not
        // return here.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run() {
                Intent i = new Intent(SplashScreen.this, MainActivity.class);
                startActivity(i);
                finish();
            }
        }, SPLASH_TIME_OUT);
        // The first tick runs at 300 ms and step n is drawn at 300*(n+1) ms, so the unlocked step
        // 7 appears at 2400 ms, before the 3000 ms switch.
        handler.postDelayed(new Runnable() {
            public void run() {

                switch(nCount) {
                    case 0:
                        tv_dashes.setText("- - - - - -");
                        break;
                    case 1:
                        tv_dashes.setText("* - - - - -");
                        break;
                    case 2:
                        tv_dashes.setText("* * - - - -");
                        break;
                    case 3:
                        tv_dashes.setText("* * * - - -");
                        break;
                    case 4:
                        tv_dashes.setText("* * * * - -");
                        break;
                    case 5:
                        tv_dashes.setText("* * * * * -");
                        break;
                    case 6:
                        tv_dashes.setText("* * * * * *");
                        break;
                    // Shows the same asterisks as step 6; this step only changes the colour and
                    // the image.
                    case 7:
                        tv_dashes.setText("* * * * * *");
                        tv_dashes.setTextColor(Color.parseColor("#6AC259"));
                        iv_locked.setImageResource(R.drawable.unlocked);
                        break;
                    default:
                        break;
                }
                nCount++;

                // Reposts itself every 300 ms until the unlocked step (case 7) is shown.
                if (nCount <= 7)
                    handler.postDelayed(this, 300);
            }
        }, 300);
    }
}
