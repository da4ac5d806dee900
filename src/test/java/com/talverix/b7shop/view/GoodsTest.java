/*
 * Drives the goods tab of the main screen end to end against the seeded server: listing by
 * category and sub-category, switching between grid and list, paging and pull-to-refresh, editing
 * a price inline, searching, and changing a good on its detail screen. setUp logs in, opens the
 * tab and waits for the first page. The helpers read the tab through texts() and act on rows they
 * find by name. Each edit is checked twice: on the reloaded screen, and through skus() on the
 * server as the app's own client reads it.
 */
package com.talverix.b7shop.view;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7shop.AppTestSupport;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.OrderRecord;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.utils.ShopApiClient;
import shopserver.ShopServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static com.talverix.b7shop.AppTestSupport.idleUntil;
import static com.talverix.b7shop.AppTestSupport.screen;
import static com.talverix.b7shop.AppTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Goods by category, inline edit, search, goods detail; list views need a large screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xlarge")
public class GoodsTest {
    private MainActivity main;
    private GoodsFragment goods;
    /**
     * Kept so a test can stop the server and make later requests fail.
     */
    private ShopServer server;

    @Before
    public void setUp() {
        server = AppTestSupport.server();
        AppSettings.setGoodsChanged(false); // a save in an earlier test leaves the reload flag set
        main = AppTestSupport.logIn("shop1001", "123456");
        main.findViewById(R.id.btn_goods).performClick();
        // The tab's fragment is found among the attached fragments after the click; if none is a
        // GoodsFragment, goods stays null and setUp fails when it is first used.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof GoodsFragment) {
                goods = (GoodsFragment) f;
            }
        }
        // The first page has arrived once the total of 26 and the first good are both shown.
        idleUntil(() -> shown().contains("[商品总数：26][红富士苹果]"));
    }

    private String shown() {
        return texts(goods.getView());
    }

    private void click(int id) {
        // Ids are looked up inside the fragment's view, so only the goods tab's own views are
        // tapped.
        goods.getView().findViewById(id).performClick();
    }

    /** Picks a top-level category in the popup and waits for its goods count. */
    private void category(int top, String total) {
        click(R.id.rl_select_category);
        // The category list lives in the latest popup the application showed, so the click above
        // must have opened it.
        ListView list = (ListView) shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.lv_category);
        shadowOf(list).performItemClick(top);
        // Waiting for the new total ties the wait to this category's reply rather than to the list
        // shown before.
        idleUntil(() -> shown().contains("[商品总数：" + total + "]"));
    }

    /** Taps a sub-category chip and waits for its goods count. */
    private void chip(int index, String total) {
        ((ViewGroup) goods.getView().findViewById(R.id.ll_child_container)).getChildAt(index).performClick();
        idleUntil(() -> shown().contains("[商品总数：" + total + "]"));
    }

    private static View row(ViewGroup list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows match on a whole bracketed text, so searching for 苹果 does not match a row named
            // 红富士苹果.
            if (texts(list.getChildAt(i)).contains("[" + name + "]")) {
                return list.getChildAt(i);
            }
        }
        // The failure message lists the rows that were there instead.
        throw new AssertionError(name + " not in " + texts(list));
    }

    /** Edits a list row inline: 编辑, the price, optionally the on-sale toggle, 确定. */
    private static void edit(RecyclerView list, String name, String price, boolean toggle) {
        View row = row(list, name);
        // The button reads 编辑 only while the row is not being edited, so the tap that enters edit
        // mode is skipped when the row is still editing, for example after a refused price.
        if (((Button) row.findViewById(R.id.btn_setting)).getText().toString().equals("编辑")) {
            row.findViewById(R.id.btn_setting).performClick();
        }
        ((EditText) row.findViewById(R.id.tv_goods_price)).setText(price);
        if (toggle) {
            row.findViewById(R.id.ll_state_tag).performClick();
        }
        // While the row is in edit mode, the same button confirms the edit.
        row.findViewById(R.id.btn_setting).performClick();
    }

    private static Instrumentation instrumentation(Activity activity) {
        // Reads the activity's private Instrumentation so tests can pause and resume the main
        // screen the way the system does around another screen.
        return ReflectionHelpers.getField(activity, "mInstrumentation");
    }

    /** Opens a good's detail from the goods tab (the tab's screen pauses meanwhile). */
    private GoodsInfoActivity open(String name) {
        row(goods.getRecyclerView(), name).performClick();
        // Pausing main by hand lets the resume in closed() act as the return from the detail
        // screen.
        instrumentation(main).callActivityOnPause(main);
        GoodsInfoActivity info = AppTestSupport.next(main);
        // Every good opened here has a 1斤 spec, so its appearance shows that the detail's data has
        // loaded.
        idleUntil(() -> screen(info).contains("[1斤]"));
        return info;
    }

    /** Waits for the detail to close with the toast, then for the goods tab to reload on its return. */
    private void closed(GoodsInfoActivity info, String toast) {
        idleUntil(info::isFinishing);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The old list is compared by identity: a reload replaces the list object, so a different,
        // non-empty list shows that the reload is done.
        List<OrderRecord> before = goods.getGoods();
        instrumentation(main).callActivityOnResume(main);
        idleUntil(() -> goods.getGoods() != before && !goods.getGoods().isEmpty());
    }

    private static String detail(GoodsInfoActivity info) {
        return screen(info);
    }

    /** The good's SKUs as the server holds them now ("goods_iid price1 state_tag", ...), read by the app's client. */
    private static String skus(int spuIid) {
        // A one-element array carries the reply out of the callback. onFailure leaves it null, so
        // a failing request ends in the 10 s timeout.
        JsonObject[] reply = new JsonObject[1];
        new ShopApiClient().getGoodsSpuInfo(spuIid, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                reply[0] = result;
            }

            @Override
            public void onFailure(JsonObject result) {
            }
        });
        idleUntil(() -> reply[0] != null);
        JsonArray goods = reply[0].getJsonObject("data").getJsonArray("goods");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < goods.size(); i++) {
            JsonObject sku = goods.getJsonObject(i);
            // For good 31 after the inline edit this yields "3101 2.50 0,3102 25.00 0".
            sb.append(i > 0 ? "," : "").append(sku.getString("goods_iid")).append(' ').append(sku.getString("price1"))
                    .append(' ').append(sku.getInt("state_tag"));
        }
        return sb.toString();
    }

    @Test
    public void categoryGoodsShowInGridAndListAndPage() {
        RecyclerView list = goods.getRecyclerView();
        // The first page holds 21 items. Scrolling to the end loads the rest of the 26, and a
        // further scroll only raises the no-more-data toast.
        assertEquals(21, list.getAdapter().getItemCount());
        // A scroll far larger than the list reaches the bottom whatever the row heights are.
        list.scrollBy(0, 100000);
        idleUntil(() -> list.getAdapter().getItemCount() == 26);
        list.scrollBy(0, 100000);
        idleUntil(() -> "没有更多数据".equals(ShadowToast.getTextOfLatestToast()));

        category(1, "8");
        // The sub-category chips come before the goods in layout order.
        assertTrue(shown(), shown().contains("[蔬菜][叶菜][根茎][商品总数：8][菠菜][生菜][油麦菜][小白菜][土豆]"));
        chip(1, "4");
        // The list layout shows each good's id, name, specs, price, unit and edit button; a second
        // toggle brings back the grid.
        click(R.id.iv_change_view);
        idleUntil(() -> shown().contains("[31][土豆][1斤,整箱10斤][3.30][/斤][编辑][32][胡萝卜]"));
        click(R.id.iv_change_view);
        idleUntil(() -> shown().contains("[商品总数：4][土豆][胡萝卜][山药][莲藕]"));

        SwipeToLoadLayout swipe = (SwipeToLoadLayout) goods.getView().findViewById(R.id.sll_layout);
        List<OrderRecord> before = goods.getGoods();
        swipe.setRefreshing(true);
        // Both conditions are needed: a refresh that stops its spinner without producing a new
        // list fails the wait.
        idleUntil(() -> !swipe.isRefreshing() && goods.getGoods() != before);
        assertTrue(shown(), shown().contains("[商品总数：4][土豆][胡萝卜][山药][莲藕]"));

        server.stop(); // the category request fails: the spinner stops all the same
        swipe.setRefreshing(true);
        idleUntil(() -> !swipe.isRefreshing());
    }

    @Test
    public void inlinePriceAndSaleStateComeBackFromTheServer() {
        category(1, "8");
        chip(1, "4");
        click(R.id.iv_change_view);
        RecyclerView list = goods.getRecyclerView();
        idleUntil(() -> shown().contains("[土豆][1斤,整箱10斤][3.30][/斤][编辑]"));

        // 2.90 is refused with a range toast, which leaves the row in edit mode; edit() then skips
        // the opening tap on the next call.
        edit(list, "土豆", "2.90", false);
        assertEquals("价格超出允许范围，请重新输入", ShadowToast.getTextOfLatestToast());
        // The toggle takes 土豆 off sale: its state icon ends up unselected while the untouched 胡萝卜
        // stays selected.
        edit(list, "土豆", "2.50", true);
        idleUntil(() -> shown().contains("[土豆][1斤,整箱10斤][2.50][/斤][编辑]"));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());
        assertFalse(row(list, "土豆").findViewById(R.id.iv_goods_state).isSelected());
        assertTrue(row(list, "胡萝卜").findViewById(R.id.iv_goods_state).isSelected());
        // On the server both SKUs of good 31 now have state 0, and the 1斤 SKU costs 2.50.
        assertEquals("3101 2.50 0,3102 25.00 0", skus(31));

        // For 山药 the row's button starts the detail screen instead of editing inline.
        row(list, "山药").findViewById(R.id.btn_setting).performClick();
        assertEquals(GoodsInfoActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void searchFindsGoodsByNameWithTheSameInlineEdit() {
        click(R.id.tv_search);
        AddGoodsActivity search = AppTestSupport.next(main);
        View screen = search.getWindow().getDecorView();
        shadowOf(search).setCurrentFocus(screen.findFocus()); // the window's focus before any touch
        idleUntil(() -> texts(screen).contains("[蛇果]"));
        EditText name = (EditText) search.findViewById(R.id.et_search);
        name.setText("红富士苹果和黄元帅苹果");
        // The field keeps the first 8 characters, so the 11-character text is cut to 红富士苹果和黄元.
        assertEquals("红富士苹果和黄元", name.getText().toString());
        name.setText("苹果");
        // The field's own text [苹果] comes before the results because an EditText is a TextView,
        // which is why endsWith checks the whole tail.
        idleUntil(() -> texts(screen).endsWith("[苹果][红富士苹果][黄元帅苹果]"));

        search.findViewById(R.id.iv_change_view).performClick();
        idleUntil(() -> texts(screen).contains("[1][红富士苹果][1斤,整箱10斤][5.30][/斤][编辑][2][黄元帅苹果]"));
        edit(search.getRecyclerView(), "红富士苹果", "4.20", false);
        // The search list reloads with the saved price, in the same inline form as the goods tab.
        idleUntil(() -> texts(screen).contains("[1][红富士苹果][1斤,整箱10斤][4.20][/斤][编辑]"));
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        row(search.getRecyclerView(), "黄元帅苹果").performClick();
        GoodsInfoActivity info = AppTestSupport.next(search);
        info.findViewById(R.id.rl_back).performClick();
        assertTrue(info.isFinishing());
        shadowOf(search).setCurrentFocus(screen.findFocus()); // the window's focus on the way back
        search.findViewById(R.id.rl_back).performClick();
        assertTrue(search.isFinishing());
    }

    @Test
    public void detailAddsChangesPricesAndTakesAllOffSale() {
        category(1, "8");
        chip(1, "4");
        GoodsInfoActivity info = open("山药");
        // While nothing is on sale, the detail lists retail, wholesale and cost price per unit,
        // then attributes and each spec with its price, and the button reads 上架.
        assertTrue(detail(info), detail(info).endsWith("[山药][零售价][¥][3.10][/斤][批发价][¥][2.63][/斤][成本价][¥][1.86][/斤]"
                + "[商品属性][商品规格][挂售][1斤][¥][3.10][挂售][整箱10斤][批发][¥][26.30][上架]"));
        // With nothing on sale, btn_change puts the good on sale and closes the detail.
        info.findViewById(R.id.btn_change).performClick();
        closed(info, "上架成功");
        info = open("山药");
        assertTrue(detail(info), detail(info).contains("[全部下架][山药]")
                && detail(info).endsWith("[1斤][¥][3.10][已挂售][整箱10斤][批发][¥][26.30][已挂售][修改]"));

        // Once the good is on sale the same button enters edit mode, and the second press below
        // saves.
        info.findViewById(R.id.btn_change).performClick();
        ((EditText) info.findViewById(R.id.et_goods_price)).setText("3.50");
        ((EditText) info.findViewById(R.id.et_goods_price_original)).setText("3.00");
        GoodsInfoActivity edited = info;
        // The spec prices follow the fields as they are typed: retail 3.50 sets the 1斤 spec, and
        // wholesale 3.00 per 斤 gives 30.00 for the 10斤 box.
        idleUntil(() -> detail(edited).endsWith("[1斤][¥][3.50][挂售][整箱10斤][批发][¥][30.00][确定]"));
        info.findViewById(R.id.btn_change).performClick();
        closed(info, "修改成功");
        info = open("山药");
        assertTrue(detail(info), detail(info).contains("[零售价][¥][3.50][/斤][批发价][¥][3.00][/斤]")
                && detail(info).endsWith("[1斤][¥][3.50][已挂售][整箱10斤][批发][¥][30.00][已挂售][修改]"));
        // On the server both SKUs carry the new prices and state 1.
        assertEquals("3301 3.50 1,3302 30.00 1", skus(33));

        info.findViewById(R.id.tv_all_out_shop).performClick();
        closed(info, "已全部下架");
        info = open("山药");
        // After the good is taken off sale, every spec shows 挂售 again while keeping its last
        // prices.
        assertTrue(detail(info), detail(info).endsWith("[挂售][1斤][¥][3.50][挂售][整箱10斤][批发][¥][30.00][上架]"));
    }

    /** Taps a view as a user can: only when it is enabled. */
    private static void tap(ViewGroup list, String name, int id) {
        View v = row(list, name).findViewById(id);
        // performClick still calls the listener of a disabled view, so this check limits the test
        // to taps a user could make.
        assertTrue(name + " is locked", v.isEnabled());
        v.performClick();
    }

    @Test
    public void detailTogglesSpecsAndAttributesOffSaleAndKeepsSpecPrices() {
        GoodsInfoActivity info = open("红富士苹果");
        info.findViewById(R.id.btn_change).performClick();
        // Unticks the 中果 attribute and the 整箱10斤 spec, leaving 大果 and 1斤 on sale.
        tap((ViewGroup) info.findViewById(R.id.gv_goods_attr), "中果", R.id.iv_attr);
        tap((ViewGroup) info.findViewById(R.id.lv_goods_spec), "整箱10斤", R.id.rl_choose_spec);
        ((EditText) row((ViewGroup) info.findViewById(R.id.lv_goods_spec), "1斤").findViewById(R.id.et_spec_price)).setText("5.90");
        ((EditText) row((ViewGroup) info.findViewById(R.id.lv_goods_spec), "整箱10斤").findViewById(R.id.et_spec_price)).setText("51.99");
        info.findViewById(R.id.btn_change).performClick();
        closed(info, "修改成功");
        info = open("红富士苹果");
        // The unticked spec keeps its typed price of 51.99 and shows as not on sale.
        assertTrue(detail(info), detail(info).endsWith("[1斤][¥][5.90][已挂售][整箱10斤][批发][¥][51.99][未挂售][修改]"));
        assertTrue(row((ViewGroup) info.findViewById(R.id.gv_goods_attr), "大果").findViewById(R.id.iv_attr).isSelected());
        assertFalse(row((ViewGroup) info.findViewById(R.id.gv_goods_attr), "中果").findViewById(R.id.iv_attr).isSelected());
    }

    @Test
    public void detailRefusesAnEmptyOrNegativeRetailPriceAndAsksForAWholesalePrice() {
        category(1, "8");
        chip(1, "4");
        GoodsInfoActivity info = open("土豆");
        info.findViewById(R.id.btn_change).performClick();
        EditText retail = (EditText) info.findViewById(R.id.et_goods_price);
        // Each pair is a retail price and the toast it must raise. 2.00 is below this good's
        // wholesale price, so it fails the wholesale check.
        String[][] mistakes = {{"", "零售价不能为空"}, {"-1", "零售价不能小于0"}, {"2.00", "批发价不能高于零售价"}};
        for (String[] mistake : mistakes) {
            retail.setText(mistake[0]);
            info.findViewById(R.id.btn_change).performClick();
            assertEquals(mistake[1], ShadowToast.getTextOfLatestToast());
            // A refused save keeps the detail screen open.
            assertFalse(info.isFinishing());
        }

        retail.setText("3.30");
        ((EditText) info.findViewById(R.id.et_goods_price_original)).setText("");
        info.findViewById(R.id.btn_change).performClick();
        ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("有规格未设置批发价，确定不设置就上架吗？", dialog.getMessage().toString());
        // Confirming saves anyway, and the box spec then shows 0.00 and is not on sale.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        closed(info, "修改成功");
        info = open("土豆");
        assertTrue(detail(info), detail(info).endsWith("[1斤][¥][3.30][已挂售][整箱10斤][批发][¥][0.00][未挂售][修改]"));
    }
}
