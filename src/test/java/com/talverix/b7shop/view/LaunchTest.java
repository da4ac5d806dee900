/*
 * Runs the launcher against a fresh server with and without a session. Without one it must reach
 * the login screen and raise no toast. After logIn the same launcher goes to the main screen,
 * which must show the seeded order.
 */
package com.talverix.b7shop.view;

import android.app.Activity;

import com.talverix.b7shop.AppTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The launcher checks the session and opens the login screen, with no toast, or the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    @Test
    public void withoutSessionTheLauncherOpensLogin() {
        Activity next = AppTestSupport.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        assertTrue(next instanceof LoginActivity);
        // One idle lets any pending toast post before the check that none appeared.
        AppTestSupport.idleUntil(() -> true);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withSessionTheLauncherOpensTodaysOrders() {
        // Logging in first leaves a session for the launcher to find; the screen logIn returns is
        // not used.
        AppTestSupport.logIn("shop1001", "123456");
        Activity main = AppTestSupport.next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        assertTrue(main instanceof MainActivity);
        // Waiting for an order row with its state shows that the main screen loaded its orders,
        // not just that it opened.
        AppTestSupport.idleUntil(() -> AppTestSupport.screen(main).contains("[1800001][待发货]"));
    }
}
