/*
 * Drives the app the way a user would. server() clears what the previous test left behind and
 * starts a new server. logIn and next move from screen to screen, idleUntil and quiet run the main
 * looper while background requests finish, and screen and texts flatten a window into bracketed
 * text that tests search with contains. The static server field is the shared state, and server()
 * must run before logIn or any request because it sets shop.api.url to the new server.
 */
package com.talverix.b7shop;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talverix.b7core.AppConfig;
import com.talverix.b7shop.view.LoginByPwdActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts a fresh shop server (seed data only) on a free loopback port, points shop.api.url at it,
 * waits for replies of requests that run on AsyncTask's pool, and follows the app from screen to
 * screen as a user would.
 */
public final class AppTestSupport {
    /**
     * The current test's server, kept so the next call to server() can stop it before starting
     * another.
     */
    private static ShopServer server;

    private AppTestSupport() {
    }

    /**
     * Call it before each test: requests the previous test left running end first (their replies
     * and the screens they start are dropped), then its server and its changes are dropped.
     */
    public static synchronized ShopServer server() {
        // Quieting first lets requests from the previous test end against the old server and
        // handles their replies now, so those replies don't arrive during the new test.
        quiet();
        // getNextStartedActivity removes the intent it returns, so the empty loop drains every
        // queued start and this test's next() never picks up a screen an earlier test opened.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        // Resets the toast record, so checks on the latest toast, or on there being none, see only
        // this test's toasts.
        ShadowToast.reset();
        ReflectionHelpers.setStaticField(AppConfig.class, "userToken", null); // the session cached in memory goes with the old app
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true); // as on a phone: no view takes focus by itself
        if (server != null) {
            server.stop();
        }
        server = ShopServer.start(0);
        System.setProperty("shop.api.url", server.apiUrl());
        return server;
    }

    /** Waits until no request is on its way, then handles the replies. */
    public static void quiet() {
        // On this platform AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor, and the cast
        // exposes its active count and queue.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // A request counts as on its way while it is queued or running, so both counts must be
        // zero.
        idleUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // One more idle after the pool empties delivers the onPostExecute callbacks that finished
        // tasks posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds; fails after about 10 s. */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // The looper is idled before each check, so callbacks posted since the last round can
            // make the condition true; a condition that already holds returns after a single idle.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within 10 s");
            }
            try {
                // Each round sleeps 20 ms to give pool threads time instead of spinning, so the 10
                // s limit allows about 500 rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits until the activity starts another screen, then starts and returns that screen. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        // A one-element array lets the lambda hand the found intent out, because a lambda can only
        // capture effectively final locals.
        Intent[] started = new Intent[1];
        // The intent is consumed by this call, so the assignment inside the condition is the only
        // place it is kept.
        idleUntil(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        try {
            // The class comes from the intent's component. The cast is unchecked, so a caller that
            // expects the wrong screen gets a ClassCastException at its own assignment.
            Class<T> type = (Class<T>) Class.forName(started[0].getComponent().getClassName());
            // setup takes the activity through create, start and resume with the started intent,
            // so the returned screen is live.
            return Robolectric.buildActivity(type, started[0]).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Logs in with an account and password on the app's own login screen; returns the main screen. */
    public static <T extends Activity> T logIn(String account, String password) {
        LoginByPwdActivity login = Robolectric.buildActivity(LoginByPwdActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_account)).setText(account);
        ((EditText) login.findViewById(R.id.et_pwd)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        // A login that starts no screen fails here after the 10 s wait.
        return next(login);
    }

    /** The texts of the visible views of the activity's window, in layout order. */
    public static String screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The texts of the visible views under v, in layout order. */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        // Hidden subtrees are skipped whole; isShown also rejects a visible view whose ancestor is
        // hidden.
        if (v.getVisibility() == View.VISIBLE && v.isShown()) {
            // Buttons and EditTexts are TextViews, so their labels and typed text appear too;
            // empty texts add nothing.
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                sb.append('[').append(((TextView) v).getText()).append(']');
            }
            if (v instanceof ViewGroup) {
                // Children are visited by index, which is what gives layout order; a TextView is
                // never a ViewGroup, so a view adds at most its own text or its children's.
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                    sb.append(texts(((ViewGroup) v).getChildAt(i)));
                }
            }
        }
        return sb.toString();
    }

    /** Opens the date range popup, picks both dates and confirms; returns the popup. */
    public static PopupWindow pickRange(Activity a, int opener, LocalDate begin, LocalDate end) {
        a.findViewById(opener).performClick();
        // The popup is taken as the latest one the application showed, so the opener must show it
        // within its click.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pickDate(popup.getContentView().findViewById(R.id.tv_begin), begin);
        pickDate(popup.getContentView().findViewById(R.id.tv_end), end);
        popup.getContentView().findViewById(R.id.btn_enter).performClick();
        return popup;
    }

    /** Taps a date field, picks the date in its dialog and checks that the field shows it. */
    private static void pickDate(View field, LocalDate date) {
        field.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months run from 0 to 11 and LocalDate's from 1 to 12, so May (5) is passed as
        // 4.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the date-set callback, so the field is updated before the check.
        shadowOf(Looper.getMainLooper()).idle();
        // The field must show the yyyy-MM-dd form that LocalDate.toString produces.
        assertEquals(date.toString(), ((TextView) field).getText().toString());
    }
}
