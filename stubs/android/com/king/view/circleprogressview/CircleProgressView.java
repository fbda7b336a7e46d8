// Stand-in for CircleProgressView (com.king.view.circleprogressview, com.king.view:circleprogressview),
// which Maven Central does not serve. Only the members the app calls, written from its caller (the Wi-Fi
// setup countdown): a ring that fills with the progress (out of 100) and a label in its centre.
package com.king.view.circleprogressview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class CircleProgressView extends View {

    private static final int MAX = 100;

    private int progress = 0;
    private String labelText = "";

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private final float strokeWidth;

    /**
     * Unlike the library's view, no XML attributes are read and the maximum is fixed at 100, so
     * colours, sizes and label come only from this code and the setters.
     */
    public CircleProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 8 * density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(0xFFE0E0E0);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(0xFF2196F3);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(28 * density);
    }

    /** Sets the progress out of 100; values past the ends are drawn as empty or full. May be called off the UI thread. */
    public void setProgress(int progress) {
        this.progress = progress;
        postInvalidate();
    }

    /** Text drawn in the centre of the ring. May be called off the UI thread. */
    public void setLabelText(String labelText) {
        this.labelText = labelText == null ? "" : labelText;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = Math.min(getWidth(), getHeight());
        if (size <= strokeWidth * 2) {
            return;
        }
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = size / 2f - strokeWidth;
        oval.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(oval, 0, 360, false, ringPaint);
        int p = Math.max(0, Math.min(MAX, progress));
        canvas.drawArc(oval, -90, 360f * p / MAX, false, progressPaint);
        Paint.FontMetrics fm = textPaint.getFontMetrics();
        canvas.drawText(labelText, cx, cy - (fm.ascent + fm.descent) / 2, textPaint);
    }
}
