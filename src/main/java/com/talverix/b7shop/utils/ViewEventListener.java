/*
 * Receives a refresh request, a click on a given view, and a dismissal.
 */
package com.talverix.b7shop.utils;

import android.view.View;

public interface ViewEventListener {
    void onRefresh();
    void onViewClick(View view);
    void onDismiss();
}
