// Stand-in for SwipeToLoadLayout's SwipeLoadMoreTrigger, under the shortened name its implementer uses.
package com.aspsine.swipetoloadlayout;

public interface e {
    /** onLoadMore */
    void a();
}
