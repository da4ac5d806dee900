/*
 * Launches the welcome screen against a fresh server, follows it to the screen it opens and prints
 * that screen's class name and visible texts.
 */
package com.talverix.b7shop;

import android.app.Activity;

import com.talverix.b7shop.view.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command, not part of the default test run: starts the shop server, launches
 * the app's launcher under Robolectric and prints the screen it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppTestSupport.server();
        Activity screen = AppTestSupport.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        // A condition that is already true still idles the looper once, so delivered replies are
        // drawn before printing.
        AppTestSupport.idleUntil(() -> true);
        System.out.println(screen.getClass().getSimpleName() + ": " + AppTestSupport.screen(screen));
    }
}
