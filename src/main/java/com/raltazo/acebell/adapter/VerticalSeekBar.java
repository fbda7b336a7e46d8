/*
 * Turns the stock SeekBar on its side by swapping width and height in measuring and sizing and
 * rotating the canvas before the base class draws. onTouchEvent replaces the base touch handling:
 * setFromTouch maps the finger's y to progress, and changeListener gets start, change and stop
 * calls in that order.
 */
package com.raltazo.acebell.adapter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the bottom is 0 and the top is max. Drags call the
 * OnSeekBarChangeListener as a normal SeekBar does.
 */
public class VerticalSeekBar extends SeekBar {
    /**
     * Kept here as well as in the base class because onTouchEvent bypasses the base touch code and
     * must call the listener itself.
     */
    private OnSeekBarChangeListener changeListener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        this.changeListener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measured with the specs swapped and the result swapped back, so a bar that would measure
        // 200 wide by 40 high ends up 40 wide by 200 high.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas c) {
        // The rotation and the shift by the height put the start of the drawn track at the bottom
        // edge.
        c.rotate(-90);
        c.translate(-getHeight(), 0);
        super.onDraw(c);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // the thumb is placed from the rotated size, so redo it
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (changeListener != null) {
                    changeListener.onStartTrackingTouch(this);
                }
                setFromTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                setFromTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                setFromTouch(event);
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
            // UP applies the last position before tracking ends, while CANCEL ends tracking
            // without moving the thumb.
            case MotionEvent.ACTION_CANCEL:
                if (changeListener != null) {
                    changeListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    private void setFromTouch(MotionEvent event) {
        int height = getHeight();
        // Before the first layout the height is 0, so nothing is set rather than dividing by zero.
        if (height <= 0) {
            return;
        }
        // With max 100 and height 400, a touch at y = 100 gives 100 - 25 = 75. Touches above or
        // below the bar fall outside 0..max and are clamped by the next two lines.
        int progress = getMax() - (int) (getMax() * event.getY() / height);
        if (progress < 0) progress = 0;
        if (progress > getMax()) progress = getMax();
        // setProgress(int) reports fromUser=false, so the listener is told here as a user change
        setProgress(progress);
        if (changeListener != null) {
            changeListener.onProgressChanged(this, progress, true);
        }
    }
}
