// Stand-in for PtrDefaultHandler of the cptr pull-to-refresh library (com.chanven.lib.cptr, com.chanven.lib:cptr),
// which Maven Central does not serve. Written from its caller (SensorListActivity's refresh handler).
package com.chanven.lib.cptr;

import android.view.View;

/** A PtrHandler that lets a pull begin whenever the content is scrolled to its top. */
public abstract class PtrDefaultHandler implements PtrHandler {

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        return content == null || !content.canScrollVertically(-1);
    }
}
