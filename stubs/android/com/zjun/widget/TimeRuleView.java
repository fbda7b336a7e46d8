// Stand-in for TimeRuleView of the RuleView library (com.zjun.widget, com.zjun:rule-view), which Maven
// Central does not serve. Only the members the app calls, written from its caller (the timeline
// playback screen): a horizontal 24-hour ruler of one day, in seconds of the day (0..86399). The
// recordings are drawn as bars, a centre line marks the current time, and a horizontal drag moves the
// time and reports it to the listener, while moving and when the finger is lifted.
package com.zjun.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TimeRuleView extends View {

    /** Seconds in the day the ruler shows. */
    private static final int MAX_TIME = 24 * 3600;

    /** Receives the time (second of the day) chosen by dragging the ruler. */
    public interface OnTimeChangedListener {
        /** Called while the ruler is dragged, with the time under the centre line. */
        void onTimeChanged(int newTimeValue);

        /** Called once when the drag ends, with the time the ruler stopped at. */
        void onTimeChangeEnd(int timeValue);
    }

    /** One recorded span, in seconds of the day. type 1 is drawn in the normal colour, other values in the event colour. */
    public static class TimePart {
        public int startTime;
        public int endTime;
        public int type;
    }

    /** true while the user drags the ruler; setCurrentTime from the caller is ignored meanwhile. */
    public boolean isMoving = false;

    private int currentTime = 0;
    private List<TimePart> timePartList = new ArrayList<>();
    private OnTimeChangedListener listener;

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint partPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    /** Width in pixels of one hour on the ruler. */
    private final float hourWidth;
    private float lastX;

    public TimeRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        hourWidth = 80 * density;
        linePaint.setColor(Color.GRAY);
        linePaint.setStrokeWidth(density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(11 * density);
        textPaint.setTextAlign(Paint.Align.CENTER);
        cursorPaint.setColor(Color.RED);
        cursorPaint.setStrokeWidth(2 * density);
    }

    /** Formats a second of the day as HH:mm:ss, e.g. 36125 -> "10:02:05". */
    public static String formatTimeHHmmss(int timeValue) {
        int t = Math.max(0, timeValue);
        return String.format(Locale.US, "%02d:%02d:%02d", t / 3600, t % 3600 / 60, t % 60);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    public void setTimePartList(List<TimePart> timePartList) {
        this.timePartList = timePartList == null ? new ArrayList<TimePart>() : timePartList;
        postInvalidate();
    }

    /** Moves the ruler to timeValue (second of the day); ignored while the user drags. */
    public void setCurrentTime(int timeValue) {
        if (isMoving) {
            return;
        }
        currentTime = clamp(timeValue);
        postInvalidate();
    }

    private static int clamp(int t) {
        return Math.max(0, Math.min(MAX_TIME - 1, t));
    }

    private float xOf(int time, float centerX) {
        return centerX + (time - currentTime) * hourWidth / 3600f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        float centerX = w / 2f;
        canvas.drawLine(0, h - density, w, h - density, linePaint);

        float partTop = h * 0.55f;
        for (TimePart part : timePartList) {
            float left = Math.max(0, xOf(part.startTime, centerX));
            float right = Math.min(w, xOf(part.endTime, centerX));
            if (right <= 0 || left >= w || right <= left) {
                continue;
            }
            partPaint.setColor(part.type == 1 ? 0xFF4CAF50 : 0xFFFF9800);
            canvas.drawRect(left, partTop, Math.max(right, left + density), h - density, partPaint);
        }

        // a tick every 10 minutes, a label every hour
        for (int t = 0; t <= MAX_TIME; t += 600) {
            float x = xOf(t, centerX);
            if (x < -hourWidth || x > w + hourWidth) {
                continue;
            }
            boolean hour = t % 3600 == 0;
            float tick = hour ? h * 0.3f : h * 0.15f;
            canvas.drawLine(x, 0, x, tick, linePaint);
            if (hour) {
                canvas.drawText(String.format(Locale.US, "%02d:00", t / 3600), x, tick + textPaint.getTextSize(), textPaint);
            }
        }
        canvas.drawLine(centerX, 0, centerX, h, cursorPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dx = event.getX() - lastX;
                int dt = (int) (-dx * 3600f / hourWidth);
                if (dt == 0) {
                    return true;
                }
                lastX = event.getX();
                isMoving = true;
                currentTime = clamp(currentTime + dt);
                invalidate();
                if (listener != null) {
                    listener.onTimeChanged(currentTime);
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                if (isMoving) {
                    isMoving = false;
                    if (listener != null) {
                        listener.onTimeChangeEnd(currentTime);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
