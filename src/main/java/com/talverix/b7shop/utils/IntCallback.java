/*
 * Callback that hands back one chosen int, named a wait in seconds.
 */
package com.talverix.b7shop.utils;

public interface IntCallback {
    void onSelect(int waitSeconds);
}
