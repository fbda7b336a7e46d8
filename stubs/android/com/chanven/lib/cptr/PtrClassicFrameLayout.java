// Stand-in for PtrClassicFrameLayout of the cptr pull-to-refresh library (com.chanven.lib.cptr,
// com.chanven.lib:cptr), which Maven Central does not serve: the PtrFrameLayout with a header line of
// text above the content that tells the pull state.
package com.chanven.lib.cptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PtrClassicFrameLayout extends PtrFrameLayout {

    private TextView headerView;

    public PtrClassicFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setVisibility(View.GONE);
        addView(headerView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    @Override
    protected View getHeaderView() {
        return headerView;
    }

    @Override
    protected void onUIPositionChange(int offset, int threshold, boolean refreshing) {
        if (headerView == null) {
            return;
        }
        if (offset <= 0 && !refreshing) {
            headerView.setVisibility(View.GONE);
            return;
        }
        headerView.setVisibility(View.VISIBLE);
        headerView.setText(refreshing ? "Refreshing..." : offset >= threshold ? "Release to refresh" : "Pull down to refresh");
    }

    @Override
    protected void onUIReset() {
        if (headerView != null) {
            headerView.setVisibility(View.GONE);
        }
    }
}
