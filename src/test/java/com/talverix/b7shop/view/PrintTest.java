/*
 * Covers label printing to a Bluetooth printer, the printer settings screen and the new-order
 * reminder service under Robolectric, with Bluetooth, connectivity and notifications shadowed.
 * Devices are set up as bonded pairs, and printer() gives the printer's shadow socket an output
 * stream that collects what the app writes, which label() decodes as GBK to search for order
 * numbers and goods. Print tests select rows in today's orders, wait for the success toast and
 * then for each row's printed tag to change. The reminder test switches the reminder and
 * auto-print on with a 00:00 to 23:59 window, runs the started service and waits for both a
 * notification and a print.
 */
package com.talverix.b7shop.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.talverix.b7shop.AppTestSupport;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppConstants;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.receipt.BluetoothPrinter;
import com.talverix.b7shop.utils.LoopAccessOrderService;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import shopserver.ShopServer;

import static com.talverix.b7shop.AppTestSupport.idleUntil;
import static com.talverix.b7shop.AppTestSupport.logIn;
import static com.talverix.b7shop.AppTestSupport.next;
import static com.talverix.b7shop.AppTestSupport.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Label printing over Bluetooth, printer settings and the new-order reminder. */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    /**
     * The printer the print tests save, whose socket printer() captures.
     */
    private static final String PRINTER = "00:11:22:33:44:55";
    private ShopServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
    }

    @Test
    public void choosePrinterChangeAndRemoveIt() {
        // Two bonded devices, each given as address then name.
        pair(PRINTER, "GP-3120", "66:55:44:33:22:11", "XP-58");
        PrinterSettingActivity printers = open(settings(logIn("shop1001", "123456")), R.id.btn_print);
        printers.findViewById(R.id.add_buyer).performClick();
        // Items read name, CRLF, address; comparing sets ignores the order the bonded devices come
        // back in.
        List<CharSequence> items = Arrays.asList(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertEquals(new HashSet<>(Arrays.asList("GP-3120\r\n" + PRINTER, "XP-58\r\n66:55:44:33:22:11")), new HashSet<>(items));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("GP-3120\r\n" + PRINTER));
        // Picking an item saves the address at once.
        assertEquals(PRINTER, AppSettings.getPrinterAddress());
        assertTrue(screen(printers).endsWith("[GP-3120][" + PRINTER + "][删除][修改]"));
        printers.findViewById(R.id.add_buyer).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items.indexOf("XP-58\r\n66:55:44:33:22:11"));
        assertEquals("66:55:44:33:22:11", AppSettings.getPrinterAddress());
        // A new instance of the screen reads the saved printer back.
        PrinterSettingActivity reopened = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        assertTrue(screen(reopened).endsWith("[XP-58][66:55:44:33:22:11][删除][修改]"));
        // Delete saves an empty address, and the row returns to its add state.
        printers.findViewById(R.id.delete_buyer).performClick();
        assertEquals("", AppSettings.getPrinterAddress());
        assertTrue(screen(printers).endsWith("[标签打印机][删除][添加]"));
    }

    @Test
    public void withoutBluetoothThePrinterScreenSaysSoAndCloses() {
        // With Bluetooth unsupported, the screen shows a toast and finishes during setup.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        PrinterSettingActivity screen = Robolectric.buildActivity(PrinterSettingActivity.class).setup().get();
        assertEquals("本机不支持蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(screen.isFinishing());
    }

    @Test
    @Config(qualifiers = "h1200dp")
    public void selectedOrdersPrintTheirLabelsAndTurnPrinted() {
        TodayOrderFragment today = today(logIn("shop1001", "123456"));
        AppSettings.savePrinter(PRINTER, "GP-3120");
        ByteArrayOutputStream printer = printer();
        today.getView().findViewById(R.id.tv_print).performClick();
        // Printing with nothing selected is refused with a toast.
        assertEquals("请先选择要打印的订单", ShadowToast.getTextOfLatestToast());
        today.getView().findViewById(R.id.ll_all_select).performClick();
        List<View> rows = rows(today);
        // Select-all marks only unprinted rows: each row's selection must match whether its tag
        // reads unprinted, and at least one printed row exists and stays unselected.
        idleUntil(() -> rows.stream().allMatch(row -> tag(row).equals("未打印") == row.findViewById(R.id.btn_order_select).isSelected()));
        assertTrue(rows.stream().anyMatch(row -> tag(row).equals("已打印")));
        // Tapped again to clear the selection before rows are picked one by one.
        today.getView().findViewById(R.id.ll_all_select).performClick();
        List<String> sids = new ArrayList<>(), goods = new ArrayList<>();
        for (View row : rows) {
            // Picks the first two unprinted rows and records what their labels must contain: the
            // order line and each goods line.
            if (tag(row).equals("未打印") && sids.size() < 2) {
                row.findViewById(R.id.ll_order_select).performClick();
                sids.add("订单号 " + text(row, R.id.tv_order_number));
                goods.addAll(goods(row));
            }
        }
        today.getView().findViewById(R.id.tv_print).performClick();
        idleUntil(() -> ShadowToast.showedToast("打印成功"));
        assertTrue(label(printer).contains(sids.get(0)) && label(printer).contains(sids.get(1)));
        for (String g : goods) {
            assertTrue(g, label(printer).contains(g));
        }
        for (String sid : sids) {
            // substring(4) drops the four-character prefix "订单号 " added above, leaving the bare
            // order number for the row lookup.
            idleUntil(() -> "已打印".equals(tag(row(today, sid.substring(4)))));
        }
    }

    @Test
    public void onePrintFromTheOrderDetailMarksItPrinted() {
        MainActivity main = logIn("shop1001", "123456");
        View row = row(today(main), "1800001");
        AppSettings.savePrinter(PRINTER, "GP-3120");
        ByteArrayOutputStream printer = printer();
        row.performClick();
        OrderInfoActivity detail = next(main);
        idleUntil(() -> screen(detail).contains("1800001"));
        detail.findViewById(R.id.tv_print).performClick();
        idleUntil(() -> ShadowToast.showedToast("打印成功"));
        assertTrue(label(printer).contains("订单号 1800001"));
        // A relaunch loads the list again, so the printed tag shows the mark was kept beyond the
        // first screen.
        TodayOrderFragment relaunched = today(next(Robolectric.buildActivity(WelcomeActivity.class).setup().get()));
        idleUntil(() -> "已打印".equals(tag(row(relaunched, "1800001"))));
    }

    @Test
    public void aPrintWithoutPrinterOrServerEndsAndALaterPrintWorks() {
        TodayOrderFragment today = today(logIn("shop1001", "123456"));
        row(today, "1800001").findViewById(R.id.ll_order_select).performClick();
        today.getView().findViewById(R.id.tv_print).performClick();
        // With no printer saved yet, the print is refused with a hint to connect one.
        idleUntil(() -> ShadowToast.showedToast("请先在打印设置中连接标签打印机"));
        AppSettings.savePrinter(PRINTER, "GP-3120");
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo connected = network.getActiveNetworkInfo();
        // With no active network the print is refused at once with a toast, so no wait is needed.
        shadowOf(network).setActiveNetworkInfo(null);
        today.getView().findViewById(R.id.tv_print).performClick();
        assertEquals("网络连接不可用，请检查网络设置", ShadowToast.getTextOfLatestToast());
        // The saved NetworkInfo is restored and a fresh socket fitted, so the third attempt starts
        // and succeeds.
        shadowOf(network).setActiveNetworkInfo(connected);
        ByteArrayOutputStream printer = printer();
        today.getView().findViewById(R.id.tv_print).performClick();
        assertEquals("开始打印", ShadowToast.getTextOfLatestToast());
        idleUntil(() -> ShadowToast.showedToast("打印成功"));
        assertTrue(label(printer).contains("订单号 1800001"));
    }

    @Test
    public void insideTheWindowANewOrderIsRemindedAndPrinted() {
        String now = new java.text.SimpleDateFormat("HH:mm").format(new java.util.Date());
        // Runs only strictly inside 00:00 to 23:59, the window set below.
        Assume.assumeTrue(now.compareTo("00:00") > 0 && now.compareTo("23:59") < 0);
        MainActivity main = logIn("shop1001", "123456");
        AppSettings.savePrinter(PRINTER, "GP-3120");
        OrderRemindActivity remind = open(settings(main), R.id.btn_order_remind);
        long downTime = SystemClock.uptimeMillis();
        remind.findViewById(R.id.switch_view).dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, 1, 1, 0));
        remind.findViewById(R.id.switch_view).dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_CANCEL, 1, 1, 0)); // a scroll took the gesture
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The cancelled gesture must leave the reminder switch off in the saved settings.
        assertFalse(AppSettings.getBooleanPref(AppConstants.switchStateRemindKey, false));
        // Real down and up events turn on the reminder and then the auto-print switch.
        tap(remind.findViewById(R.id.switch_view));
        tap(remind.findViewById(R.id.switch_view_print));
        // A window from 00:00 to 23:59, which the current time falls inside.
        pick(remind, R.id.rl_start_time, 0, 0);
        pick(remind, R.id.rl_end_time, 23, 59);
        assertTrue(screen(remind).contains("[00:00]"));
        assertTrue(screen(remind).contains("[23:59]"));
        // Relaunching with the switch on inside the window starts LoopAccessOrderService.
        next(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LoopAccessOrderService.class.getName(), started.getComponent().getClassName());
        ByteArrayOutputStream printer = printer();
        // The started service is not run by itself, so it is built from the captured intent and
        // started by hand.
        Robolectric.buildService(LoopAccessOrderService.class, started).create().startCommand(0, 1);
        // A new order for shop 1001; its id must appear on the printed label.
        String sid = server.addOrder("1001");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Each check first advances the main looper by 30 seconds so timed work can run before the
        // notifications are read.
        idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            return !shadowOf(manager).getAllNotifications().isEmpty();
        });
        Notification n = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("您有1个新订单", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Also waits for the print flag to drop, so no job outlives this test.
        idleUntil(() -> label(printer).contains("订单号 " + sid) && !printing());
    }

    @Test
    public void theReminderRunsOnlyWhenSwitchedOnInsideTheWindow() {
        logIn("shop1001", "123456");
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        AppSettings.setBooleanPref("switch_state_remind", true);
        // Start and end both 00:00, so even with the switch on, a new MainActivity starts no
        // service.
        AppSettings.putString("order_remind_start_time", "00:00");
        AppSettings.putString("order_remind_end_time", "00:00");
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private static void pair(String... addressesAndNames) {
        HashSet<BluetoothDevice> devices = new HashSet<>();
        // Arguments alternate address and name; an odd count throws ArrayIndexOutOfBoundsException
        // at i + 1.
        for (int i = 0; i < addressesAndNames.length; i += 2) {
            BluetoothDevice device = ShadowBluetoothDevice.newInstance(addressesAndNames[i]);
            shadowOf(device).setName(addressesAndNames[i + 1]);
            devices.add(device);
        }
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
    }

    /** A fresh printer socket (the shadow hands every connection the same one) that keeps what is written. */
    /** Whether a print job still runs: a job left running would answer in the next test. */
    private static boolean printing() {
        try {
            // Reads BluetoothPrinter's static printing flag by reflection; get(null) works because
            // the field is static, and any reflection failure becomes an AssertionError.
            java.lang.reflect.Field flag = BluetoothPrinter.class.getDeclaredField("printing");
            flag.setAccessible(true);
            return ((java.util.concurrent.atomic.AtomicBoolean) flag.get(null)).get();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static ByteArrayOutputStream printer() {
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        // Clears the shadow's earlier socket state, then gives the socket for PRINTER an output
        // stream that appends every write to written.
        ShadowBluetoothDevice.reset();
        try {
            shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PRINTER)
                    .createRfcommSocketToServiceRecord(UUID.randomUUID())).setOutputStream(new PipedOutputStream() {
                @Override
                public void write(byte[] b, int off, int len) {
                    written.write(b, off, len);
                }
            });
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
        return written;
    }

    private static String label(ByteArrayOutputStream printer) {
        // GBK, so Chinese text in the printed bytes, such as the order prefix, compares equal to
        // the test's strings.
        return new String(printer.toByteArray(), java.nio.charset.Charset.forName("GBK"));
    }

    private static TodayOrderFragment today(MainActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // A fragment that is not an OrderFragment yields an empty list, so its inner loop is
            // skipped.
            for (Fragment c : f instanceof OrderFragment ? f.getChildFragmentManager().getFragments() : new ArrayList<Fragment>()) {
                if (c instanceof TodayOrderFragment) {
                    TodayOrderFragment today = (TodayOrderFragment) c;
                    // Returns only after the list shows rows; throws if no TodayOrderFragment
                    // exists.
                    idleUntil(() -> !rows(today).isEmpty());
                    return today;
                }
            }
        }
        throw new AssertionError("no today's orders");
    }

    private static List<View> rows(TodayOrderFragment today) {
        // Only attached child views, not all adapter items, so a row off screen is missing.
        ViewGroup list = (ViewGroup) today.getView().findViewById(R.id.swipe_target);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static View row(TodayOrderFragment today, String sid) {
        for (View row : rows(today)) {
            // First row whose order number text equals sid exactly, or null.
            if (text(row, R.id.tv_order_number).equals(sid)) {
                return row;
            }
        }
        return null;
    }

    /** Each goods line of a row as its label prints it: the name, and the amount after " x". */
    private static List<String> goods(View row) {
        // Two entries per goods line: the name text, and the amount text with a space before it
        // and a double quote after it, each searched for in the label.
        ViewGroup content = (ViewGroup) row.findViewById(R.id.layout_content);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            lines.add(text(content.getChildAt(i), R.id.tv_goods_name));
            lines.add(" " + text(content.getChildAt(i), R.id.tv_goods_amount) + "\"");
        }
        return lines;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String tag(View row) {
        // Returns null for a null row, so waits can poll a row that is not laid out yet.
        return row == null ? null : text(row, R.id.tv_is_print);
    }

    /** Opens the settings screen from the mine tab. */
    private static MineSetActivity settings(MainActivity main) {
        // Opens the Mine tab, clicks its settings entry and returns the settings screen.
        main.findViewById(R.id.btn_mine).performClick();
        main.findViewById(R.id.ll_set).performClick();
        return next(main);
    }

    private static <T extends android.app.Activity> T open(MineSetActivity settings, int button) {
        // Clicks a settings button and returns the screen it opened.
        settings.findViewById(button).performClick();
        return next(settings);
    }

    private static void tap(View view) {
        // Down and up at the same point and time form a tap; a second of idling lets the switch's
        // change settle.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void pick(OrderRemindActivity remind, int row, int hour, int minute) {
        // Opens the time dialog from a row, finds its TimePicker, sets hour and minute and
        // confirms; idling before and after lets the dialog show and the choice reach the screen.
        remind.findViewById(row).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = find(dialog.getWindow().getDecorView());
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static TimePicker find(View v) {
        // Depth-first search for the first TimePicker in the view tree; null if there is none.
        if (v instanceof TimePicker) {
            return (TimePicker) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            TimePicker found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
