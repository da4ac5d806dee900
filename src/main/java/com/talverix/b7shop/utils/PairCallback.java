package com.talverix.b7shop.utils;

/**
 * Passes two strings, in that order.
 */
public interface PairCallback {
    void apply(String first, String second);
}
