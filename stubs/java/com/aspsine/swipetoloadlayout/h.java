// Stand-in for SwipeToLoadLayout's SwipeTrigger, under the shortened names its implementer uses.
package com.aspsine.swipetoloadlayout;

public interface h {
    /** onPrepare */
    void b();

    /** onSwipe(y, isComplete) */
    void a(int y, boolean isComplete);

    /** onRelease */
    void c();

    /** complete */
    void d();

    /** onReset */
    void e();
}
