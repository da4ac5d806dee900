/*
 * Callback with no arguments that signals some work has completed.
 */
package com.talverix.b7shop.utils;

public interface SimpleCallback {
    void onComplete();
}
