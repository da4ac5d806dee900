/*
 * Exercises the order screens under Robolectric against the ShopServer: today's list with paging
 * and pull to refresh, tomorrow's list, order detail, the history screen with date ranges, the
 * agreement overlay for shop1002, and the update offer. Tests change server state, such as an
 * order's state or the latest version, and then refresh or relaunch from WelcomeActivity to check
 * that the app shows it. Helpers find fragments recursively through child managers, scroll a row
 * into view before fetching it, send a pull-down gesture, and locate the update dialog or a view
 * by its exact text.
 */
package com.talverix.b7shop.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7shop.AppTestSupport;
import com.talverix.b7shop.R;
import com.talverix.b7shop.view.ui.LoadingDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import shopserver.ShopServer;

import static com.talverix.b7shop.AppTestSupport.idleUntil;
import static com.talverix.b7shop.AppTestSupport.pickRange;
import static com.talverix.b7shop.AppTestSupport.quiet;
import static com.talverix.b7shop.AppTestSupport.logIn;
import static com.talverix.b7shop.AppTestSupport.next;
import static com.talverix.b7shop.AppTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Today's and tomorrow's orders, order detail, history, agreement, update. */
@RunWith(RobolectricTestRunner.class)
public class OrderTest {
    /**
     * Set in setUp; setOrderState and setLatestVersion change what the app receives after that.
     */
    private ShopServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
    }

    @Test
    public void todaysOrdersShowStatesLoadMoreRefreshAndOpen() {
        Activity main = logIn("shop1001", "123456");
        idleUntil(() -> screen(main).contains("[1800001][待发货][未打印][土豆][1斤   ][x2]"));
        assertTrue(screen(main).contains("[1800002][待发货][已打印]"));
        assertFalse(screen(main).contains("null"));
        RecyclerView list = find(main, TodayOrderFragment.class).getRecyclerView();
        // The first page holds 20 orders.
        assertEquals(20, list.getAdapter().getItemCount());
        // Scrolling far past the list's height reaches the end and loads the next page: 4 more
        // orders, 24 in all.
        list.scrollBy(0, 100000);
        idleUntil(() -> list.getAdapter().getItemCount() == 24);
        // A second scroll at the end finds nothing more and only shows the no-more-data toast.
        list.scrollBy(0, 100000);
        idleUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(screen(main).contains("[1800024][待发货]"));

        // Scrolling back to row 0 puts the list at its top, where the pull-down gesture starts.
        row(list, 0);
        SwipeToLoadLayout swipe = find(main, TodayOrderFragment.class).getView().findViewById(R.id.stl_layout);
        drag(swipe);
        // A refresh reloads only the first page, so the count drops from 24 back to 20; the wait
        // also requires the spinner to stop.
        idleUntil(() -> list.getAdapter().getItemCount() == 20 && !swipe.isRefreshing());

        row(list, 0).performClick();
        Activity info = next(main);
        idleUntil(() -> screen(info).contains("[订单号：][1800001][待发货]"));
    }

    @Test
    public void tomorrowsOrdersShowWithoutPrinting() {
        Activity main = logIn("shop1001", "123456");
        main.findViewById(R.id.rb_order_tomorrow).performClick();
        idleUntil(() -> screen(main).contains("[1800025][待发货][红富士苹果][1斤   中果][x2]"));
        // Tomorrow's rows have no printed tag and no select-all, and the detail below has no print
        // button.
        assertFalse(screen(main).contains("[未打印]") || screen(main).contains("[全选]"));
        RecyclerView list = find(main, TomorrowOrderFragment.class).getRecyclerView();
        // Tomorrow holds 5 orders, all on one page.
        assertEquals(5, list.getAdapter().getItemCount());
        row(list, 0).performClick();
        Activity info = next(main);
        idleUntil(() -> screen(info).contains("[1800025]"));
        assertFalse(screen(info).contains("[打印]"));
    }

    @Test
    public void orderDetailShowsHeaderDeliveryModeAndRefunds() {
        Activity main = logIn("shop1001", "123456");
        idleUntil(() -> screen(main).contains("[1800001]"));
        // Row 9 is order 1800010, a refunded order taken by store pickup.
        row(find(main, TodayOrderFragment.class).getRecyclerView(), 9).performClick();
        Activity info = next(main);
        idleUntil(() -> screen(info).contains("[订单号：][1800010][已退款]"));
        String s = screen(info);
        // The delivery time starts with today's date followed by two spaces.
        assertTrue(s, s.contains("[配送方式：][门店自提]") && s.contains("[配送时间：][" + LocalDate.now() + "  "));
        // Walks the goods lines in order: a line of x3, a refund line of 1 with its own price, a
        // line of x4 with spec 1斤, then a total of x7 = 3 + 4, so the refunded unit is not
        // subtracted from the count.
        assertTrue(s, s.matches(".*\\[x3]\\[￥[0-9.]+]\\[[^]]+]\\[退1]\\[￥[0-9.]+]\\[[^]]+]\\[x4]\\[￥[0-9.]+]\\[1斤   ]\\[合计：]\\[x7].*"));
    }

    @Test
    public void detailRefreshShowsNewStateAndHandsItBackToTheRow() {
        Activity main = logIn("shop1001", "123456");
        idleUntil(() -> screen(main).contains("[1800001][待发货]"));
        RecyclerView list = find(main, TodayOrderFragment.class).getRecyclerView();
        row(list, 0).performClick();
        Activity info = next(main);
        idleUntil(() -> screen(info).contains("[1800001][待发货]"));
        // The state changes on the server only; just the refresh below can bring it to the screen.
        server.setOrderState("1800001", 3);
        ((SwipeToLoadLayout) info.findViewById(R.id.sll_layout)).setRefreshing(true);
        idleUntil(() -> screen(info).contains("[1800001][已送达]"));
        info.findViewById(R.id.rl_back).performClick();
        assertTrue(info.isFinishing());
        // Robolectric does not pass a finished activity's result to its caller, so it is delivered
        // by hand with the detail's code and intent; the list then shows row 0 as delivered.
        shadowOf(main).receiveResult(info.getIntent(), shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        idleUntil(() -> screen(main).contains("[1800001][已送达]"));
    }

    @Test
    public void historyShowsFinishedDaysInARangeThenADayThenAnOrderAndUnfinishedOrders() {
        Activity main = logIn("shop1001", "123456");
        main.findViewById(R.id.btn_mine).performClick();
        RecyclerView menu = main.findViewById(R.id.ry_view);
        // The menu fills after the tab loads; row 0 opens the history screen.
        idleUntil(() -> menu.getAdapter().getItemCount() > 0);
        row(menu, 0).performClick();
        Activity hist = next(main);
        LocalDate today = LocalDate.now();
        // The default range includes yesterday, with 3 orders.
        idleUntil(() -> screen(hist).contains("[" + today.minusDays(1) + "][3]"));
        // From five to four days ago: those days list 3 and 4 orders, and six days ago must be
        // outside the range.
        pickRange(hist, R.id.rl_date, today.minusDays(5), today.minusDays(4));
        idleUntil(() -> screen(hist).contains("[" + today.minusDays(4) + "][3]"));
        String s = screen(hist);
        assertTrue(s, s.contains("[" + today.minusDays(4) + "][3]") && s.contains("[" + today.minusDays(5) + "][4]"));
        assertFalse(s, s.contains("[" + today.minusDays(6) + "]"));

        // The day list lives in HistOrderCompleteFragment, which find also looks for among child
        // fragments.
        RecyclerView days = find(hist, HistOrderCompleteFragment.class).getView().findViewById(R.id.swipe_target);
        row(days, 0).performClick();
        Activity day = next(hist);
        // Row 0 is the later day, four days ago, whose 3 orders fill the day screen.
        idleUntil(() -> ((RecyclerView) day.findViewById(R.id.swipe_target)).getAdapter().getItemCount() == 3);
        assertTrue(screen(day).contains("[" + today.minusDays(4) + "]"));
        row(day.findViewById(R.id.swipe_target), 0).performClick();
        Activity info = next(day);
        idleUntil(() -> screen(info).contains("[已完成]"));

        // Switches to unfinished orders, which have their own date row, rl_order_date, and their
        // own range.
        hist.findViewById(R.id.btn_no_completed).performClick();
        idleUntil(() -> screen(hist).contains("[" + today.minusDays(2) + "][1800"));
        pickRange(hist, R.id.rl_order_date, today.minusDays(4), today.minusDays(3));
        idleUntil(() -> screen(hist).contains("[" + today.minusDays(3) + "][1800"));
        s = screen(hist);
        assertTrue(s, s.matches(".*\\[" + today.minusDays(4) + "]\\[1800057]\\[￥[0-9.]+]\\[已退款].*")); // back_tag 2
        // Five days ago lies outside this second range.
        assertFalse(s, s.contains("[" + today.minusDays(5) + "]"));
    }

    @Test
    public void aStartDateAfterTheEndDateIsRefusedAndTheRangeStaysOpen() {
        logIn("shop1001", "123456");
        Activity hist = Robolectric.buildActivity(HistoryOrderActivity.class).setup().get();
        LocalDate today = LocalDate.now();
        idleUntil(() -> screen(hist).contains("[" + today.minusDays(1) + "][3]"));
        // Start yesterday and end eight days ago puts the start later, so the app refuses with a
        // toast and keeps the popup open.
        PopupWindow popup = pickRange(hist, R.id.rl_date, today.minusDays(1), today.minusDays(8));
        assertEquals("开始日期不能晚于结束日期", ShadowToast.getTextOfLatestToast());
        assertTrue(popup.isShowing());
        quiet();
        // The list keeps its default contents because the refused range was never applied.
        assertTrue(screen(hist).contains("[" + today.minusDays(1) + "][3]"));
    }

    @Test
    public void historyScreenSurvivesBeingRecreated() {
        logIn("shop1001", "123456");
        ActivityController<HistoryOrderActivity> history = Robolectric.buildActivity(HistoryOrderActivity.class).setup();
        // recreate destroys and rebuilds the activity as a configuration change does; the new
        // instance must load its list again.
        history.recreate();
        idleUntil(() -> screen(history.get()).contains("[" + LocalDate.now().minusDays(1) + "][3]"));
    }

    @Test
    public void agreementOverlayCoversOnlyTheOrdersUntilAcceptedAndStaysGone() {
        Activity main = logIn("shop1002", "654321");
        // Shown to shop1002 on the orders page until it accepts the agreement.
        String overlay = "[请阅读并同意商家服务协议后再接单][同意协议]";
        idleUntil(() -> screen(main).contains(overlay));
        main.findViewById(R.id.btn_mine).performClick();
        idleUntil(() -> screen(main).contains("[老王粮油店]"));
        // Only the orders page is covered; the Mine tab shows normally.
        assertFalse(screen(main).contains(overlay));
        main.findViewById(R.id.btn_order).performClick();
        idleUntil(() -> screen(main).contains(overlay));
        withText(main.getWindow().getDecorView(), "同意协议").performClick();
        idleUntil(() -> !screen(main).contains(overlay));

        // The new MainActivity lists order 2800001 without the overlay, so acceptance survives a
        // relaunch.
        Activity again = next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        idleUntil(() -> screen(again).contains("[2800001]"));
        quiet();
        assertFalse(screen(again).contains(overlay));
    }

    @Test
    public void newerVersionIsOfferedOnTheOrderScreenAndDownloadedFromSettings() throws Exception {
        // 1012 is above the app version 1011 that the settings toast in MineTest reports, so a
        // dialog appears on the order screen.
        server.setLatestVersion(1012, 1000);
        Activity main = logIn("shop1001", "123456");
        idleUntil(() -> updateDialog() != null);
        AlertDialog offer = updateDialog();
        assertEquals("发现新版本，是否立即更新？", shadowOf(offer).getMessage().toString());
        // Declining only closes the dialog; settings still shows that a newer version exists.
        offer.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        quiet();
        assertFalse(offer.isShowing());

        main.findViewById(R.id.btn_mine).performClick();
        main.findViewById(R.id.ll_set).performClick();
        Activity settings = next(main);
        idleUntil(() -> screen(settings).contains("[发现新版本]"));
        settings.findViewById(R.id.btn_version).performClick();
        // From settings, the version row reopens the dialog, and accepting leads to an install
        // intent for the downloaded package.
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent[] install = new Intent[1];
        // The one-element array lets the lambda keep the intent it found.
        idleUntil(() -> (install[0] = shadowOf(settings).getNextStartedActivity()) != null);
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // The file the intent points to holds exactly the bytes the server serves for the package.
        assertEquals("stand-in update package\n", new String(Files.readAllBytes(Paths.get(install[0].getData().getPath())), "UTF-8"));
    }

    @Test
    public void updateDialogOnlyForANewerVersionAndAForcedOneHasNoWayOut() {
        Activity main = logIn("shop1001", "123456");
        idleUntil(() -> screen(main).contains("[1800001]"));
        quiet();
        // Without a newer version no update dialog appears on the orders screen.
        assertNull(updateDialog());
        main.findViewById(R.id.btn_mine).performClick();
        main.findViewById(R.id.ll_set).performClick();
        Activity settings = next(main);
        idleUntil(() -> screen(settings).contains("[当前版本：V"));
        settings.findViewById(R.id.btn_version).performClick();
        // A manual check from settings reports being up to date.
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        // Only the second value differs from the other update test; now the dialog cannot be
        // cancelled and its negative button is hidden.
        server.setLatestVersion(1012, 1001);
        next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        idleUntil(() -> updateDialog() != null);
        AlertDialog forced = updateDialog();
        assertFalse(shadowOf(forced).isCancelable());
        assertEquals(View.GONE, forced.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    /** The last update dialog shown (the loading dialog is an AlertDialog too). */
    private static AlertDialog updateDialog() {
        // Keeps the last AlertDialog among all shown dialogs that is not a LoadingDialog, so a
        // later update dialog wins; null if none.
        AlertDialog last = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            last = d instanceof AlertDialog && !(d instanceof LoadingDialog) ? (AlertDialog) d : last;
        }
        return last;
    }

    private static <T extends Fragment> T find(Activity a, Class<T> type) {
        // Starts the recursive search from the activity's top-level fragments.
        return find(((FragmentActivity) a).getSupportFragmentManager().getFragments(), type);
    }

    private static <T extends Fragment> T find(List<Fragment> fragments, Class<T> type) {
        for (int i = 0; fragments != null && i < fragments.size(); i++) {
            Fragment f = fragments.get(i);
            // Depth first: a match at this level returns at once; otherwise each non-null
            // fragment's child fragments are searched. A null list or a null entry is skipped.
            T found = type.isInstance(f) ? type.cast(f) : f == null ? null : find(f.getChildFragmentManager().getFragments(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Scrolls the row into view and returns it. */
    private static View row(RecyclerView list, int position) {
        // scrollToPosition only asks for a layout; idling the main looper 50 ms lets it run so the
        // holder exists, since findViewHolderForAdapterPosition returns null for a row that is not
        // laid out.
        list.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger pulls the list down from its top. */
    private static void drag(View v) {
        // Each pair is an action and a y coordinate at x 50: down at 10, moves to 60 and 400, up
        // at 400, a 390-pixel pull.
        int[][] moves = {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 60}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}};
        for (int[] m : moves) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 50, m[1], 0));
        }
    }

    private static View withText(View v, String text) {
        // Depth first, the first TextView whose whole text equals the given string; null if no
        // view matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
