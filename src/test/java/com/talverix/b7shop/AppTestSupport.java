package com.talverix.b7shop;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh shop server (seed data only) on a free loopback port, points shop.api.url at it,
 * and waits for replies of requests that run on AsyncTask's pool.
 */
public final class AppTestSupport {
    private static ShopServer server;

    private AppTestSupport() {
    }

    /** Call it before each test: the previous test's server and its changes are dropped. */
    public static synchronized ShopServer server() {
        if (server != null) {
            server.stop();
        }
        server = ShopServer.start(0);
        System.setProperty("shop.api.url", server.apiUrl());
        return server;
    }

    /** Idles the main looper until the condition holds; fails after about 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
