/*
 * Drives the shop's Mine tab under Robolectric against a ShopServer: each test logs in as
 * shop1001, opens the tab, then taps through the profile, account balances, income, withdrawals,
 * evaluations, messages, feedback and settings screens. Assertions compare the flattened screen
 * text from screen and texts, where each visible text appears in brackets, so one string checks
 * both presence and order. Helpers open the tab, click RecyclerView rows after forcing a layout,
 * read the latest dialog's message, and read ShopServer fields by reflection to check what the app
 * actually stored. setUp fills the three fields, and every test reads them.
 */
package com.talverix.b7shop.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverix.b7core.AppConfig;
import com.talverix.b7shop.AppTestSupport;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppConstants;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import shopserver.ShopServer;

import static com.talverix.b7shop.AppTestSupport.idleUntil;
import static com.talverix.b7shop.AppTestSupport.next;
import static com.talverix.b7shop.AppTestSupport.screen;
import static com.talverix.b7shop.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Mine tab, from a login against the shop server. */
@RunWith(RobolectricTestRunner.class)
public class MineTest {
    /**
     * Read through serverField after the app writes, to check the stored shops, files and
     * feedback.
     */
    private ShopServer server;
    /**
     * The activity logIn returns; menu and the first test start new screens from it.
     */
    private MainActivity main;
    /**
     * Root view of the MineFragment, found once in setUp; every lookup of a tab widget goes
     * through it.
     */
    private View tab;

    @Before
    public void setUp() {
        // The server is obtained before logging in, and the tab is opened only once main exists,
        // because mineTab clicks a button inside main.
        server = AppTestSupport.server();
        main = AppTestSupport.logIn("shop1001", "123456");
        tab = mineTab(main);
    }

    /** Opens the Mine tab; returns the tab's own view once the shop is shown. */
    private static View mineTab(MainActivity main) {
        // The click switches fragments. The loop then keeps the last MineFragment among the
        // manager's fragments, and v stays null if there is none.
        main.findViewById(R.id.btn_mine).performClick();
        View v = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            v = f instanceof MineFragment ? f.getView() : v;
        }
        // Copied into a local that is never reassigned, so the lambda below may capture it; v
        // itself is reassigned in the loop.
        View tab = v;
        // The wait ends when the shop number appears, meaning the profile data has reached the
        // tab.
        idleUntil(() -> texts(tab).contains("SH1001"));
        AppTestSupport.quiet();
        return tab;
    }

    /** Taps the Mine tab's menu row (0 history, 1 evaluations, 2 withdrawals, 3 messages) and starts its screen. */
    private <T extends Activity> T menu(int index) {
        RecyclerView list = (RecyclerView) tab.findViewById(R.id.ry_view);
        // Measured 480 wide and at most 2000 high, then laid out by hand so view holders exist for
        // the rows; findViewHolderForAdapterPosition returns null for a row that has not been laid
        // out, and the click would throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 480, list.getMeasuredHeight());
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        // Yields the screen the click opened, typed as T by the caller's assignment, so a wrong
        // index shows up as a ClassCastException at the caller.
        return next(main);
    }

    /**
     * Clicks the item at an adapter position in the activity's swipe_target list. Unlike menu it
     * lays nothing out, so the row must already be bound; both callers first wait for that row's
     * text.
     */
    private static void tapRow(Activity a, int position) {
        ((RecyclerView) a.findViewById(R.id.swipe_target)).findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /**
     * Waits until the most recent dialog is showing, then returns the text of the platform message
     * view, so callers compare strings directly.
     */
    private static String dialogMessage() {
        idleUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The cast to T is unchecked, hence the suppression. The caller's assignment picks the type,
     * such as a Map of shop id to JSONObject for shops, and a mismatch surfaces as a
     * ClassCastException only where the value is used.
     */
    @SuppressWarnings("unchecked")
    private <T> T serverField(String name) throws Exception {
        Field f = ShopServer.class.getDeclaredField(name);
        // Lets get read the field even if it is not public.
        f.setAccessible(true);
        return (T) f.get(server);
    }

    /**
     * Checks the header, toggles the open state, edits the intro and uploads an avatar through the
     * picker, then relaunches to show that the state and intro were kept by the server.
     */
    @Test
    public void profileKeepsStateAndIntroAndUploadsTheAvatar() throws Exception {
        assertTrue(texts(tab).contains("[鲜果蔬菜铺][（13800000001）][店铺编号：SH1001][城东农贸市场]"));
        assertTrue(texts(tab).contains("[新鲜直供，当日配送]"));
        // 4452.50 is the same total the account screen shows in the balances test.
        assertTrue(texts(tab).contains("[4452.50]") && texts(tab).contains("[229.62]"));
        View state = tab.findViewById(R.id.btn_state);
        // The state button starts selected for this shop. After one click the test waits for it to
        // clear, because the change does not land at once.
        assertTrue(state.isSelected());
        state.performClick();
        idleUntil(() -> !state.isSelected());
        // rl_edit opens the intro editor and btn_edit saves it; the new text must then replace the
        // old one in the tab.
        tab.findViewById(R.id.rl_edit).performClick();
        ((EditText) tab.findViewById(R.id.et_shop_intro)).setText("早市六点开门");
        tab.findViewById(R.id.btn_edit).performClick();
        idleUntil(() -> texts(tab).contains("[早市六点开门]"));

        // Registers an image in MediaStore and writes an 800x600 JPEG at the path the provider
        // reports in DATA, so the app can read a real file when it later opens that uri.
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "photo.jpg");
        Uri uri = main.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Cursor row = main.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File photo = new File(row.getString(0));
        row.close();
        // The directory of the reported path may not exist yet; without mkdirs the
        // FileOutputStream would throw FileNotFoundException.
        photo.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppConstants.storagePermissions);
        tab.findViewById(R.id.iv_icon1).performClick();
        // getNextStartedActivityForResult also takes the request off the shadow's queue, so the
        // second tap below produces a new one to answer.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://no.provider/1"))); // no cursor: nothing is picked
        // Tapped again so that a new pick request exists to receive the real uri.
        tab.findViewById(R.id.iv_icon1).performClick();
        pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
        ImageView avatar = (ImageView) tab.findViewById(R.id.iv_icon1);
        // The 800-wide source comes back 400 wide on screen, and the wait ends only when that
        // scaled bitmap is shown.
        idleUntil(() -> avatar.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 400);
        // image_url in the server's shop record is the key into its files map, which ties the
        // profile update to the uploaded bytes.
        String path = ((Map<String, JSONObject>) serverField("shops")).get("1001").getString("image_url");
        byte[] image = ((Map<String, byte[]>) serverField("files")).get(path);
        // The stored upload decodes to 400 high, against 600 in the source.
        assertEquals(400, BitmapFactory.decodeByteArray(image, 0, image.length).getHeight());

        // Empties main's queue of started activities before the relaunch, so nothing started
        // earlier is mistaken for what the relaunch starts.
        while (shadowOf(main).getNextStartedActivity() != null) {
        }
        // A new WelcomeActivity leads to a new MainActivity whose tab is filled from the server,
        // not from the old views.
        View again = mineTab(next(Robolectric.buildActivity(WelcomeActivity.class).setup().get()));
        assertTrue(texts(again).contains("[早市六点开门]"));
        assertFalse(again.findViewById(R.id.btn_state).isSelected());
    }

    @Test
    public void balancesWithTheirPieThenEachStatementAndARemark() {
        tab.findViewById(R.id.rl_account).performClick();
        MineAccountActivity account = next(main);
        // Total 4452.50 is split into withdrawable 2315.8, withdrawing 500.0, not withdrawable
        // 356.2 and awaiting settlement 1280.5; the four parts sum to 4452.5.
        idleUntil(() -> screen(account).contains("[总收入][4452.50][可提现][2315.8][提现中][500.0][不可提现][356.2][待结算][1280.5]"));
        // The pie is drawn onto an offscreen 200x200 canvas so that the shadow canvas records
        // every arc it paints.
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888));
        View pie = account.findViewById(R.id.pieview);
        // Gives the view its 200x200 size before drawing; an unlaid view is 0x0.
        pie.layout(0, 0, 200, 200);
        pie.draw(canvas);
        // One arc per part, in the order the screen lists them: arc 0 is withdrawable and arc 3 is
        // awaiting settlement.
        assertEquals(4, shadowOf(canvas).getArcPaintHistoryCount());
        // Sweep is the part's share of 360 degrees: 2315.80 / 4452.50 * 360 ≈ 187.24, and 1280.50
        // / 4452.50 * 360 ≈ 103.53.
        assertEquals(2315.80 / 4452.50 * 360, shadowOf(canvas).getDrawnArc(0).sweepAngle, 0.01);
        assertEquals(1280.50 / 4452.50 * 360, shadowOf(canvas).getDrawnArc(3).sweepAngle, 0.01);

        int[] rows = {R.id.rl_drawing_price, R.id.rl_invaild_draw_price, R.id.rl_settle_money};
        // The first record expected on each StatementActivity, matched by index to the row in rows
        // that opens it: withdrawing, awaiting settlement, settled.
        String[] firsts = {"[提现中金额][B1001201][处理中][-232.00]", "[B1001301][待结算][30.50]", "[B1001401][已结算][127.50]"};
        for (int i = 0; i < 3; i++) {
            account.findViewById(rows[i]).performClick();
            StatementActivity statement = next(account);
            String first = firsts[i];
            idleUntil(() -> screen(statement).contains(first));
            // Only the withdrawing list has its first row tapped; that row's dialog reports that
            // the request is still being processed.
            if (i == 0) {
                tapRow(statement, 0);
                assertEquals("提现申请处理中", dialogMessage());
            }
        }
    }

    @Test
    public void incomeByDayInADateRangeThenThatDaysBills() {
        tab.findViewById(R.id.rl_account).performClick();
        MineAccountActivity account = next(main);
        account.findViewById(R.id.rl_total).performClick();
        GeneralIncomeActivity income = next(account);
        // The default list includes yesterday, with 3 orders and 229.62, the same figure the tab
        // showed.
        idleUntil(() -> screen(income).contains("[" + LocalDate.now().minusDays(1) + "][3][229.62]"));
        String day = LocalDate.now().minusDays(2).toString();
        // Using the same day as both start and end narrows the list, and that day must then be its
        // last row.
        AppTestSupport.pickRange(income, R.id.rl_date, LocalDate.now().minusDays(2), LocalDate.now().minusDays(2));
        idleUntil(() -> screen(income).endsWith("[" + day + "][4][300.78]"));
        // Row 0 is that day; its bills screen lists the 4 orders totalling 300.78, including the
        // refund R1800033.
        tapRow(income, 0);
        FinishedOrderActivity bills = next(income);
        idleUntil(() -> screen(bills).contains("[R1800033]"));
        assertTrue(screen(bills).contains("[" + day + "][订单数：][4][收入：][300.78][B1800036][12.26]"));
        RecyclerView list = (RecyclerView) bills.findViewById(R.id.swipe_target);
        View refund = null;
        // Searches the attached children rather than adapter positions, so the refund row must be
        // on screen. The last match wins, and refund stays null if there is none.
        for (int i = 0; i < list.getChildCount(); i++) {
            refund = texts(list.getChildAt(i)).contains("R1800033") ? list.getChildAt(i) : refund;
        }
        TextView price = (TextView) refund.findViewById(R.id.tv_price);
        // Refunds show a leading minus and the red text colour.
        assertTrue(price.getText().toString().startsWith("-"));
        assertEquals(bills.getResources().getColor(R.color.text_color_red), price.getCurrentTextColor());
        refund.performClick();
        // The dialog names the order as 1800033, without the R prefix the list shows.
        assertEquals("订单 1800033 退款", dialogMessage());
    }

    @Test
    public void withdrawLowersTheBalanceAndIsListedInTheRecords() {
        tab.findViewById(R.id.rl_account).performClick();
        MineAccountActivity account = next(main);
        account.findViewById(R.id.tv_withdraw).performClick();
        MineWithdrawActivity withdraw = next(account);
        idleUntil(() -> screen(withdraw).contains("[可提现余额：2315.80元]"));
        ((EditText) withdraw.findViewById(R.id.et_money)).setText("100.5");
        withdraw.findViewById(R.id.btn_withdraw).performClick();
        // Withdrawing asks for confirmation; only the positive button sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 2315.80 - 100.5 = 2215.30; the wait covers the time until the new balance arrives.
        idleUntil(() -> screen(withdraw).contains("[可提现余额：2215.30元]"));
        assertEquals("提现申请已提交", ShadowToast.getTextOfLatestToast());
        // Row 2 of the tab menu opens the withdrawal records.
        MineDrawActivity records = menu(2);
        idleUntil(() -> screen(records).contains("[D1001008][已申请]"));
        // 100.5 is shown with two decimals as 100.50, directly followed by record D1001001.
        assertTrue(screen(records).contains("[100.50][D1001001]"));
    }

    @Test
    public void withdrawRefusesAnAmountOverTheBalanceAndTwoDecimalPoints() {
        tab.findViewById(R.id.rl_account).performClick();
        MineAccountActivity account = next(main);
        account.findViewById(R.id.tv_withdraw).performClick();
        MineWithdrawActivity withdraw = next(account);
        idleUntil(() -> screen(withdraw).contains("[可提现余额：2315.80元]"));
        EditText money = (EditText) withdraw.findViewById(R.id.et_money);
        View button = withdraw.findViewById(R.id.btn_withdraw);
        // 2315.81 is one cent over the 2315.80 balance, so the warning shows and the button turns
        // off. The checks come straight after setText with no wait.
        money.setText("2315.81");
        assertTrue(screen(withdraw).contains("[提现金额不能超过可提现余额]"));
        assertFalse(button.isEnabled());
        // A third decimal is cut off rather than rounded: 12.345 becomes 12.34, not 12.35.
        money.setText("12.345");
        assertEquals("12.34", money.getText().toString());
        assertTrue(button.isEnabled());
        // Two decimal points make the text unreadable as an amount, so the format warning shows
        // and the button is off again.
        money.setText("1.2.3");
        assertTrue(screen(withdraw).contains("[输入的金额格式有误]"));
        assertFalse(button.isEnabled());
    }

    @Test
    public void scoreThenComments() {
        MineEvaluateActivity evaluations = menu(1);
        // The shop score 4.5 comes first, then the first evaluation: goods name, spec, comment and
        // a masked buyer name.
        idleUntil(() -> screen(evaluations).contains("[店铺评分][4.5][红富士苹果][1斤 大果][很新鲜，下次还买][张*]"));
    }

    @Test
    public void messagesPageGoesToTheWebView() {
        MineMessageActivity messages = menu(3);
        WebView web = (WebView) messages.findViewById(R.id.wv_link);
        // The loaded URL is AppConfig.MESSAGE_URL plus a ut query value, compared exactly as
        // written.
        assertEquals(AppConfig.MESSAGE_URL + "?ut=3040ngmingch50dr", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void feedbackIsStored() throws Exception {
        tab.findViewById(R.id.ll_set).performClick();
        MineSetActivity settings = next(main);
        settings.findViewById(R.id.btn_feedback).performClick();
        MineSetFeedbackActivity feedback = next(settings);
        EditText text = (EditText) feedback.findViewById(R.id.et_feedback);
        // Send stays disabled while the text is empty.
        assertFalse(feedback.findViewById(R.id.btn_send).isEnabled());
        shadowOf(feedback).setCurrentFocus(feedback.getWindow().getDecorView().findFocus()); // the window's focus
        // Leading and trailing spaces count here: 10 characters plus 2 spaces gives 12 of the 120
        // limit. The stored content below has them trimmed.
        text.setText(" 希望能按日期导出账单 ");
        assertTrue(screen(feedback).contains("[12/120]"));
        feedback.findViewById(R.id.btn_send).performClick();
        // A successful send closes the screen, so the wait ends on isFinishing.
        idleUntil(feedback::isFinishing);
        assertEquals("提交成功，感谢您的反馈", ShadowToast.getTextOfLatestToast());
        // The first entry of the server's feedback list; the two spaces counted above are gone.
        List<JSONObject> stored = serverField("feedback");
        assertEquals("希望能按日期导出账单", stored.get(0).getString("content"));
    }

    @Test
    public void settingsShowTheVersionClearTheCacheTellAboutAndOpenHelp() throws Exception {
        // Puts 3 * 1024 bytes in picasso-cache so the cache row has something to show: 3072 bytes
        // read as 3KB.
        File cache = new File(main.getCacheDir(), "picasso-cache");
        cache.mkdirs();
        try (OutputStream out = new FileOutputStream(new File(cache, "img"))) {
            out.write(new byte[3 * 1024]);
        }
        tab.findViewById(R.id.ll_set).performClick();
        MineSetActivity settings = next(main);
        // The expected text is built from the package's versionName, so it follows whatever the
        // build declares.
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        idleUntil(() -> screen(settings).contains("[检查更新][当前版本：V" + version + "]"));
        idleUntil(() -> screen(settings).contains("[清除缓存][3KB]"));
        // Clearing deletes the file, reports the freed 3KB in a toast, and the row then reads 0KB.
        settings.findViewById(R.id.btn_clear).performClick();
        idleUntil(() -> screen(settings).contains("[清除缓存][0KB]"));
        assertEquals("已清除缓存：3KB", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(cache, "img").exists());
        // A long click shows the app and API version codes. A short click on the same row checks
        // for updates, as OrderTest shows.
        settings.findViewById(R.id.btn_version).performLongClick();
        assertEquals("当前应用版本：1011\n当前接口版本：102", ShadowToast.getTextOfLatestToast());
        settings.findViewById(R.id.rl_help).performClick();
        HelpActivity help = next(settings);
        assertTrue(screen(help).contains("[帮助]"));
        help.findViewById(R.id.rl_back).performClick();
        assertTrue(help.isFinishing());
    }
}
