// Stand-in for OnLoadMoreListener of the cptr pull-to-refresh library (com.chanven.lib.cptr), which Maven
// Central does not serve. Written from its callers (the order list).
package com.chanven.lib.cptr.loadmore;

public interface OnLoadMoreListener {

    /** The list was scrolled to its end: load the next page, then call loadMoreComplete(hasMore). */
    void loadMore();
}
