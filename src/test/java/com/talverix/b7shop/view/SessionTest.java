/*
 * Robolectric tests that drive the shop app's login, main, settings and account screens against
 * the ShopServer from AppTestSupport, checking toasts, view texts and which activity opens next.
 * Each test starts clean: setUp fetches the server, clears the process-wide session flags through
 * tearDown and grants the SMS permissions the login screen needs to read incoming codes. Screens
 * opened by a click are reached with AppTestSupport.next, and answers from the server are waited
 * for with idleUntil and a condition. Helpers at the end open settings and account management,
 * read list rows, simulate a left swipe and broadcast an SMS.
 */
package com.talverix.b7shop.view;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.talverix.b7core.AppConfig;
import com.talverix.b7shop.AppTestSupport;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.UserCache;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

import static com.talverix.b7shop.AppTestSupport.idleUntil;
import static com.talverix.b7shop.AppTestSupport.next;
import static com.talverix.b7shop.AppTestSupport.screen;
import static com.talverix.b7shop.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SMS and password login, session expiry, accounts, change password, log out. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    /**
     * Tests read issued SMS codes from this server and make it reject every token handed out so
     * far.
     */
    private ShopServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        // The flags are cleared before each test as well, so state left by other tests in the same
        // process cannot leak in.
        tearDown();
        // READ_SMS and RECEIVE_SMS are granted so the login screen can take the code from the
        // broadcast sent by receiveSms.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS);
    }

    /** The session flags are process-wide statics: each test starts and leaves them cleared. */
    @After
    public void tearDown() {
        AppSettings.setReloginSuppressed(false);
        AppSettings.enabled = true;
    }

    @Test
    public void smsCodeLogsInFromTheLauncher() {
        LoginActivity login = next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        // The get-code button stays disabled until a mobile number has been typed.
        assertFalse(login.findViewById(R.id.tv_get_code).isEnabled());
        type(login, R.id.et_mobile, "13800000001");
        assertTrue(login.findViewById(R.id.tv_get_code).isEnabled());
        login.findViewById(R.id.tv_get_voice_code).performClick();
        idleUntil(() -> text(login, R.id.tv_get_voice_code).equals("语音验证码已拨出，请注意接听"));
        login.findViewById(R.id.tv_get_code).performClick();
        // After a code is sent, the button shows a countdown; the pattern accepts any number of
        // seconds.
        idleUntil(() -> text(login, R.id.tv_get_code).matches("\\d+秒后重新获取"));
        assertEquals("验证码已发送", ShadowToast.getTextOfLatestToast());
        // Dropping the code's first character leaves it one short, so the login button must stay
        // disabled.
        type(login, R.id.et_code, server.lastCode("13800000001").substring(1));
        assertFalse(login.findViewById(R.id.btn_login).isEnabled());
        // The SMS carries the full code after a prefix; the screen is expected to pull the code
        // out and fill et_code, which also enables login.
        receiveSms(login, "【商户】验证码" + server.lastCode("13800000001"));
        assertEquals(server.lastCode("13800000001"), text(login, R.id.et_code));
        login.findViewById(R.id.btn_login).performClick();
        Activity main = next(login);
        assertTrue(main instanceof MainActivity);
        // Logged in, the main screen's text must come to list order 1800001 with its status.
        idleUntil(() -> screen(main).contains("[1800001][待发货]"));
    }

    @Test
    public void passwordLogsInFromTheLauncherAndAWrongOneStays() {
        LoginActivity login = next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        login.findViewById(R.id.tv_jump).performClick();
        LoginByPwdActivity byPwd = next(login);
        type(byPwd, R.id.et_account, "shop1001");
        type(byPwd, R.id.et_pwd, "654321");
        byPwd.findViewById(R.id.btn_login).performClick();
        // A wrong password only brings up a toast; the screen must stay open for another try.
        idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(byPwd.isFinishing());
        type(byPwd, R.id.et_pwd, "123456");
        byPwd.findViewById(R.id.btn_login).performClick();
        Activity main = next(byPwd);
        assertTrue(main instanceof MainActivity);
        // A successful password login also finishes the SMS login screen that led there.
        assertTrue(login.isFinishing());
        idleUntil(() -> screen(main).contains("[1800001][待发货]"));
    }

    @Test
    public void anExpiredSessionOpensLoginOncePerFiveSeconds() throws InterruptedException {
        Activity main = AppTestSupport.logIn("shop1001", "123456");
        // From here on, the server rejects every request made with the current token.
        server.invalidateTokens();
        main.findViewById(R.id.btn_mine).performClick();
        // Switching tabs twice sends two requests with the dead token, yet only one login screen
        // may open.
        main.findViewById(R.id.btn_order).performClick();
        assertTrue(next(main) instanceof LoginActivity);
        idleUntil(main::isFinishing);
        // The rejected token is cleared to an empty string.
        assertEquals("", AppConfig.getUserToken());
        // The 500 ms sleep and idle let any late answer arrive; still inside the five-second
        // window, no second login screen may be started.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void accountsAreListedSwitchedAddedRemovedAndExited() {
        MainActivity main = AppTestSupport.logIn("shop1001", "123456");
        ActivityController<AccountManagementActivity> am = accounts(main);
        assertEquals("[鲜果蔬菜铺][13800000001]", rows(am.get()));
        // The current account's row shows the selected mark.
        assertEquals(View.VISIBLE, row(am.get(), 0).findViewById(R.id.iv_selected).getVisibility());

        am.get().findViewById(R.id.btn_add_account).performClick();
        // The account screen is paused while the add screen is in front, so that resuming it later
        // refreshes the list.
        am.pause();
        AddAccountActivity add = next(am.get());
        type(add, R.id.et_mobile, "13800000002");
        add.findViewById(R.id.tv_get_code).performClick();
        // Waits until the server has issued a code for the new number.
        idleUntil(() -> server.lastCode("13800000002") != null);
        type(add, R.id.et_code, server.lastCode("13800000002"));
        add.findViewById(R.id.btn_login).performClick();
        idleUntil(add::isFinishing);
        am.resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[鲜果蔬菜铺][13800000001][老王粮油店][13800000002]", rows(am.get()));
        // The newly added account becomes the current one, so the mark moves to row 1.
        assertEquals(View.GONE, row(am.get(), 0).findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.VISIBLE, row(am.get(), 1).findViewById(R.id.iv_selected).getVisibility());
        showsShop(main, "老王粮油店");

        // Tapping the first row switches back and closes the account screen.
        row(am.get(), 0).findViewById(R.id.rl_item).performClick();
        idleUntil(am.get()::isFinishing);
        showsShop(main, "鲜果蔬菜铺");

        // A new account screen is built, since the previous one has finished.
        am = accounts(main);
        View other = row(am.get(), 1);
        // The delete button can only be clicked after the row has been scrolled left.
        swipeLeft(other);
        other.findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[鲜果蔬菜铺][13800000001]", rows(am.get()));
        assertEquals(1, UserCache.loadUsers().size());

        // Exiting clears every cached user, finishes the main screen and opens login.
        am.get().findViewById(R.id.btn_exit_login).performClick();
        assertTrue(next(am.get()) instanceof LoginActivity);
        assertTrue(main.isFinishing());
        assertEquals(0, UserCache.loadUsers().size());
    }

    @Test
    public void switchingToAnEndedSessionOpensAddAccountToLogInAgain() {
        MainActivity main = AppTestSupport.logIn("shop1001", "123456");
        // Only tokens issued so far are invalidated; shop1002 then logs in with a fresh one and
        // becomes current.
        server.invalidateTokens();
        AppTestSupport.logIn("shop1002", "654321");
        ActivityController<AccountManagementActivity> am = accounts(main);
        row(am.get(), 0).findViewById(R.id.rl_item).performClick();
        // Picking an account whose session has ended opens the add-account screen instead, and the
        // current shop stays 1002.
        AddAccountActivity add = next(am.get());
        assertEquals("1002", AppSettings.getShopIid());
        add.findViewById(R.id.tv_jump).performClick();
        LoginByPwdActivity byPwd = next(add);
        type(byPwd, R.id.et_account, "shop1001");
        type(byPwd, R.id.et_pwd, "123456");
        byPwd.findViewById(R.id.btn_login).performClick();
        // After the new login, the flow returns to an account screen with shop1001 back in row 0
        // and selected.
        AccountManagementActivity again = next(byPwd);
        assertEquals(View.VISIBLE, row(again, 0).findViewById(R.id.iv_selected).getVisibility());
        assertEquals("1001", AppSettings.getShopIid());
    }

    @Test
    public void passwordIsChangedAfterItsChecks() {
        MainActivity main = AppTestSupport.logIn("shop1001", "123456");
        MineSetActivity settings = settings(main).get();
        settings.findViewById(R.id.btn_change_pwd).performClick();
        LoginChangePwdActivity change = next(settings);
        type(change, R.id.et_old_pwd, "123456");
        type(change, R.id.et_new_pwd, "abc12");
        type(change, R.id.et_new_pwd_affirm, "abc12");
        // A five-character new password keeps the confirm button disabled.
        assertFalse(change.findViewById(R.id.btn_sure).isEnabled());
        // Moving focus from the new-password field to the confirm field triggers the length check
        // and its toast.
        change.findViewById(R.id.et_new_pwd).requestFocus();
        change.findViewById(R.id.et_new_pwd_affirm).requestFocus();
        assertEquals("密码不能少于6位", ShadowToast.getTextOfLatestToast());
        type(change, R.id.et_new_pwd, "abc123");
        type(change, R.id.et_new_pwd_affirm, "abc124");
        // A mismatch between the two new passwords is only reported when confirming.
        change.findViewById(R.id.btn_sure).performClick();
        assertEquals("两次输入的新密码不一致", ShadowToast.getTextOfLatestToast());
        type(change, R.id.et_new_pwd_affirm, "abc123");
        change.findViewById(R.id.btn_sure).performClick();
        idleUntil(change::isFinishing);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        // A fresh password screen must now refuse the old password, while the new one logs in.
        LoginByPwdActivity byPwd = Robolectric.buildActivity(LoginByPwdActivity.class).setup().get();
        type(byPwd, R.id.et_account, "shop1001");
        type(byPwd, R.id.et_pwd, "123456");
        byPwd.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> "账号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AppTestSupport.logIn("shop1001", "abc123") instanceof MainActivity);
    }

    @Test
    public void exitInSettingsReturnsToLogin() {
        MainActivity main = AppTestSupport.logIn("shop1001", "123456");
        MineSetActivity settings = settings(main).get();
        // The intent that opened settings is kept because receiveResult matches a result to the
        // intent main started.
        Intent toSettings = settings.getIntent();
        settings.findViewById(R.id.rl_exit).performClick();
        assertEquals("", AppConfig.getUserToken());
        // Results are not passed between separately built activities here, so the settings result
        // is handed to main by hand; main then opens login and finishes.
        shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        assertTrue(next(main) instanceof LoginActivity);
        assertTrue(main.isFinishing());
    }

    /** Back on the main screen's "mine" tab, which loads the current shop when shown. */
    private static void showsShop(MainActivity main, String name) {
        // Leaving the mine tab and selecting it again makes it show anew, so it reloads the
        // current shop.
        main.findViewById(R.id.btn_order).performClick();
        main.findViewById(R.id.btn_mine).performClick();
        idleUntil(() -> screen(main).startsWith("[" + name + "]"));
    }

    private static ActivityController<MineSetActivity> settings(MainActivity main) {
        main.findViewById(R.id.btn_mine).performClick();
        main.findViewById(R.id.ll_set).performClick();
        // The settings screen is built from the intent main started, taken off main's started
        // list.
        return Robolectric.buildActivity(MineSetActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    private static ActivityController<AccountManagementActivity> accounts(MainActivity main) {
        MineSetActivity settings = settings(main).get();
        settings.findViewById(R.id.rl_account_management).performClick();
        // Unlike settings, this controller is also made visible, which attaches its views to a
        // window.
        return Robolectric.buildActivity(AccountManagementActivity.class, shadowOf(settings).getNextStartedActivity()).setup().visible();
    }

    /** The accounts' texts; each row's delete button lies beyond its right edge until swiped. */
    private static String rows(AccountManagementActivity am) {
        // texts also reads the label of each row's hidden delete button, so that label is removed
        // to leave only name and mobile.
        return texts(am.findViewById(R.id.lv_account)).replace("[删除]", "");
    }

    private static View row(AccountManagementActivity am, int position) {
        ListView list = (ListView) am.findViewById(R.id.lv_account);
        // The list is measured and laid out by hand in 480 by 2000 pixels so that getChildAt
        // returns row views; 2000 is tall enough for every row here.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return list.getChildAt(position);
    }

    /**
     * Drags from x 400 to 200 at y 20 over 150 ms; a positive scrollX shows that the row slid its
     * content left to expose the delete button.
     */
    private static void swipeLeft(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 400, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 300, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 200, 20, 0));
        assertTrue(v.getScrollX() > 0);
    }

    private static void receiveSms(Activity to, String body) {
        SmsMessage.SubmitPdu pdu = SmsMessage.getSmsPdu(0, android.telephony.SmsManager.STATUS_ON_ICC_UNREAD, null, "10690000", body, System.currentTimeMillis());
        // With no service centre given, encodedScAddress is null; a single zero byte stands for an
        // empty SC address, because a received GSM PDU begins with the SC field's length.
        byte[] sc = pdu.encodedScAddress == null ? new byte[]{0} : pdu.encodedScAddress;
        byte[] bytes = new byte[sc.length + pdu.encodedMessage.length];
        System.arraycopy(sc, 0, bytes, 0, sc.length);
        System.arraycopy(pdu.encodedMessage, 0, bytes, sc.length, pdu.encodedMessage.length);
        // Sends SMS_RECEIVED with a pdus extra, as the platform does, then idles the main looper
        // so the receiver has run before returning.
        to.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{bytes}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(Activity a, int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
