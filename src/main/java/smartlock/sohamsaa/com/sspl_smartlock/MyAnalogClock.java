/*
 * Draws a clock face and three hands from the time last stored by setTime, and each setTime call
 * schedules one redraw. onDraw and drawHand share one Paint, setting its colour and width for
 * every stroke.
 */
package smartlock.sohamsaa.com.sspl_smartlock;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/* A dial with hour, minute and second hands, showing the time last given to setTime. */
public class MyAnalogClock extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mHour, mMinute, mSecond;

    public MyAnalogClock(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Round caps give the hands rounded ends.
        mPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setTime(int hour, int minute, int second) {
        mHour = hour;
        mMinute = minute;
        mSecond = second;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Kept 4 pixels in from the edge so the 4-pixel ring is not clipped.
        float radius = Math.min(cx, cy) - 4;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.DKGRAY);
        mPaint.setStrokeWidth(4);
        canvas.drawCircle(cx, cy, radius, mPaint);
        // The hour hand moves 30 degrees an hour, carried on by the minutes: 3:30 gives 3.5 * 30 =
        // 105 degrees, and hour % 12 folds 15 onto 3.
        drawHand(canvas, cx, cy, ((mHour % 12) + mMinute / 60f) * 30, radius * 0.5f, 8, Color.BLACK);
        // The minute hand moves 6 degrees a minute, carried on by the seconds.
        drawHand(canvas, cx, cy, (mMinute + mSecond / 60f) * 6, radius * 0.8f, 5, Color.BLACK);
        drawHand(canvas, cx, cy, mSecond * 6, radius * 0.9f, 2, Color.RED);
    }

    /* degrees run clockwise from twelve o'clock */
    private void drawHand(Canvas canvas, float cx, float cy, float degrees, float length, float width, int color) {
        double angle = Math.toRadians(degrees);
        mPaint.setColor(color);
        mPaint.setStrokeWidth(width);
        // Screen y grows downward, hence cy minus the cosine: 0 degrees points straight up and 90
        // points right.
        canvas.drawLine(cx, cy, cx + (float) (Math.sin(angle) * length), cy - (float) (Math.cos(angle) * length), mPaint);
    }
}
