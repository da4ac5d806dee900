package com.talverix.b7shop.utils;

/**
 * Passes an account and a password, in that order.
 */
public interface PairCallback {
    void apply(String account, String password);
}
