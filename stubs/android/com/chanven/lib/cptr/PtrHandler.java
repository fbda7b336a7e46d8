// Stand-in for PtrHandler of the cptr pull-to-refresh library (com.chanven.lib.cptr, com.chanven.lib:cptr),
// which Maven Central does not serve. Written from its caller (HostFragment's refresh handler).
package com.chanven.lib.cptr;

import android.view.View;

public interface PtrHandler {

    /** Asked when a pull starts: true lets the layout begin a pull (e.g. the list is scrolled to its top). */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /** Called once when a refresh starts; the caller ends it with {@link PtrFrameLayout#refreshComplete()}. */
    void onRefreshBegin(PtrFrameLayout frame);
}
