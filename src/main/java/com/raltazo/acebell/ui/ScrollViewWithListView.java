/*
 * A ListView whose measured height always covers every row.
 */
package com.raltazo.acebell.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** A ListView inside a ScrollView: measured at the full height of its rows, so the outer view scrolls them. */
public class ScrollViewWithListView extends ListView {

    public ScrollViewWithListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The same MeasureSpec trick as NoScrollGridView: with AT_MOST and the largest size, every
        // row is measured and laid out, so each row has its own view at the same time.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
