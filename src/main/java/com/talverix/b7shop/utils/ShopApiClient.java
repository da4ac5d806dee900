/*
 * Builds one JSON request per server action, each with an "action" key plus that action's fields,
 * and hands it to postRequest or, for the head image upload only, postRequestWithFile. Both
 * senders encode the whole object into a single "params" field, run an HttpTask on AsyncTask's
 * thread pool and route the reply: a message of "ok" reaches the listener's onSuccess, and
 * anything else is shown as a toast, passed to onFailure and checked by handleSessionError.
 * handleSessionError shares state with the rest of the app: the relogin-suppressed flag and
 * enabled field in AppSettings, the saved users in UserCache, the stored user token and the static
 * MainActivity and MineSetActivity instances. It may also call the optional session listener. With
 * no network, every call fails at once through onFailure(null).
 */
package com.talverix.b7shop.utils;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.talverix.b7core.AppConfig;
import com.talverix.b7core.Logger;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7core.http.HttpTask;
import com.talverix.b7shop.R;
import com.talverix.b7shop.view.AddAccountActivity;
import com.talverix.b7shop.view.LoginActivity;
import com.talverix.b7shop.view.MainActivity;
import com.talverix.b7shop.view.MineSetActivity;
import com.talverix.b7shop.view.ShopApplication;
import com.talverix.b7shop.view.ui.ToastManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Wraps each server action as a JSON request. Shop-scoped calls send AppSettings.getShopIid()
 * as shop_iid, and list calls page with offset plus a fixed rows count.
 */
public class ShopApiClient {
    /**
     * Optional hook, notified only when handleSessionError takes the login path. It stays null
     * until setSessionListener is called, and a null value is skipped.
     */
    private SimpleCallback sessionListener;

    /**
     * Sends only the action name, so unlike most calls here it reads nothing from AppSettings.
     */
    public void getNewAppVersion(final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_new_app_version");
        postRequest(param, listener);
    }

    /**
     * Mobile and type are forwarded unchecked. Any validation of them happens on the server, and
     * the reply comes back through the listener.
     */
    public void sendRandomCode(String mobile, int randomCodeType, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "send_random_code");
        param.put("mobile", mobile);
        param.put("type", randomCodeType);
        postRequest(param, listener);
    }

    /**
     * Nothing from the reply is stored here. On success the listener gets the whole JSON object
     * and must pull out whatever it needs.
     */
    public void login(String mobile, String randomCode, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "login");
        param.put("mobile", mobile);
        param.put("random_code", randomCode);
        postRequest(param, listener);
    }

    /**
     * The caller advances offset between pages; this class keeps no paging state, so asking again
     * with the same offset repeats the same page.
     */
    public void getTodayOrderList(int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_today_order_list");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    /**
     * Same request shape as getTodayOrderList; only the action name differs.
     */
    public void getTomorrowOrderList(int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_tomorrow_order_list");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    /**
     * Both time strings are passed on as given, with no parsing or ordering check, so their format
     * must match what the server accepts.
     */
    public void getOrderList(String beginTime, String endTime, int offset,
                             final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_order_list");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("begin_time", beginTime);
        param.put("end_time", endTime);
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    /**
     * The goods item is named by its string iid, and stateTag is forwarded as an int without range
     * checks.
     */
    public void setGoodsState(String goodsIid, int stateTag,
                              final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "set_goods_state");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("goods_iid", goodsIid);
        param.put("state_tag", stateTag);
        postRequest(param, listener);
    }

    public void getGoodsList(int stateTag, int offset,
                             final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_goods_list");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("state_tag", stateTag);
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    /**
     * The price travels as a String, and goods_amount is always -1, because the method takes no
     * amount from the caller.
     */
    public void setGoodsInfo(String goodsIid, String goodsName,
                             String price1, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "set_goods_info");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("goods_iid", goodsIid);
        param.put("goods_name", goodsName);
        param.put("price1", price1);
        param.put("goods_amount", -1);
        postRequest(param, listener);
    }

    public void removeGoods(String goodsIid, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "remove_goods");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("goods_iid", goodsIid);
        postRequest(param, listener);
    }

    /**
     * Always asks about the shop held in AppSettings. getShopInfoById sends the same action for
     * any other shop.
     */
    public void getShopInfo(final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_shop_info");
        param.put("shop_iid", AppSettings.getShopIid());
        postRequest(param, listener);
    }

    public void setShopStyle(int styleTag, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "set_shop_style");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("style_tag", styleTag);
        postRequest(param, listener);
    }

    public void getOrderInfo(String orderSid, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_order_info");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("order_sid", orderSid);
        postRequest(param, listener);
    }

    /**
     * The name filter is sent together with the paging fields, so a new search term should restart
     * from the caller's first offset.
     */
    public void getBaseGoodsList(int offset, String goodsName, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_base_goods_list");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("goods_name", goodsName);

        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    /**
     * The goods array is nested as-is inside the request object, and all three prices are sent as
     * strings beside the integer spu iid.
     */
    public void addGoods2(int goodsSpuIid, String price0, String price1, String price2, JsonArray goods, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "add_goods2");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("goods_spu_iid", goodsSpuIid);
        param.put("price0", price0);
        param.put("price1", price1);
        param.put("price2", price2);
        param.put("goods", goods);
        postRequest(param, listener);
    }

    public void getCommentList(int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_comment_list");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    /**
     * The only upload in this class. The image goes as a file part named "files", and the path is
     * not checked here before the task starts.
     */
    public void uploadHeadImg(String filePath, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "upload_head_img");
        param.put("shop_iid", AppSettings.getShopIid());
        postRequestWithFile(param, "files", filePath, listener);
    }

    /**
     * The whole description replaces the field in one call; nothing here merges it with the
     * previous text.
     */
    public void setShopDesc(String shopDesc, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "set_shop_desc");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("shop_desc", shopDesc);
        postRequest(param, listener);
    }

    /**
     * source_tag is fixed at 4 and no shop_iid is sent, so feedback is not tied to the current
     * shop by this request.
     */
    public void addFeedback(String content, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "add_feedback");
        param.put("source_tag", 4);
        param.put("content", content);
        postRequest(param, listener);
    }

    /**
     * Filtered by finish_date and sent without shop_iid, unlike the numbered account lists 2, 3, 4
     * and 103 below, which are shop-scoped and take only an offset.
     */
    public void getAccountList1(String finishDate, int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_account_list_1");
        param.put("finish_date", finishDate);
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    /**
     * getAccountList2, 3, 4 and 103 build identical requests except for the action name, so a
     * change to one usually belongs in all four.
     */
    public void getAccountList2(int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_account_list_2");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    public void getAccountList3(int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_account_list_3");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    public void getAccountList4(int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_account_list_4");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    public void getAccountList103(int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_account_list_103");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    public void getDrawMoney(final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_draw_money");
        param.put("shop_iid", AppSettings.getShopIid());
        postRequest(param, listener);
    }

    /**
     * The amount is sent as a String exactly as typed, with no numeric parsing on the client.
     */
    public void addDraw(String drawPrice, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "add_draw");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("draw_price", drawPrice);
        postRequest(param, listener);
    }

    public void getDrawList(int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_draw_list");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    /**
     * A reply to this call still goes through handleSessionError, so a relogin message here can
     * also open the login screen.
     */
    public void clearSession(final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "clear_session");
        postRequest(param, listener);
    }

    /**
     * The version sent is the fixed string "102", not read from the app's build.
     */
    public void getNewApiVersion(final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_new_api_version");
        param.put("version", "102");
        postRequest(param, listener);
    }

    public void getGoodsClassList(final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_goods_class_list");
        param.put("shop_iid", AppSettings.getShopIid());
        postRequest(param, listener);
    }

    /**
     * Asks for 21 rows where the other list calls ask for 20. The full request, including the shop
     * iid and filters, is written to the debug log before sending.
     */
    public void getGoodsSpuList(String goodsClassSid, String goodsName,
                                int stateTag, int displayType, int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_goods_spu_list");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("goods_class_sid", goodsClassSid);
        param.put("goods_name", goodsName);
        param.put("state_tag", stateTag);
        param.put("display_type", displayType);
        param.put("offset", offset);
        param.put("rows", 21);
        Logger.debug("SpuListParams=" + param);
        postRequest(param, listener);
    }

    /**
     * The spu is named by an int iid here, where most goods calls use a string goods iid.
     */
    public void getGoodsSpuInfo(int goodsSpuIid,
                                final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_goods_spu_info");
        param.put("shop_iid", AppSettings.getShopIid());
        param.put("goods_spu_iid", goodsSpuIid);
        postRequest(param, listener);
    }

    /**
     * Like getFinishedOrderList2, getUnfinishedOrderList and getAccountList0, this sends no
     * shop_iid; only the time range and paging go in the request.
     */
    public void getFinishedOrderList1(String beginTime, String endTime, int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_finished_order_list1");
        param.put("begin_time", beginTime);
        param.put("end_time", endTime);
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    public void getFinishedOrderList2(String finishDate, int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_finished_order_list2");
        param.put("finish_date", finishDate);
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    public void getUnfinishedOrderList(String beginTime, String endTime, int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_unfinished_order_list");
        param.put("begin_time", beginTime);
        param.put("end_time", endTime);
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    public void getAccountList0(String beginTime, String endTime, int offset, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_account_list_0");
        param.put("begin_time", beginTime);
        param.put("end_time", endTime);
        param.put("offset", offset);
        param.put("rows", 20);
        postRequest(param, listener);
    }

    /**
     * Replaces any earlier listener; passing null turns the notification off.
     */
    public void setSessionListener(SimpleCallback sessionListener) {
        this.sessionListener = sessionListener;
    }

    /**
     * The action and field names come from AppConstants, and the password goes through
     * ObjectUtils.encode before it is put in the request, so the raw string is never placed in
     * param.
     */
    public void loginByPwd(String account, String password, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", AppConstants.login2Key);
        param.put(AppConstants.accountKey, account);
        final String encodedPassword = ObjectUtils.encode(password);
        param.put(AppConstants.passwordKey, encodedPassword);
        postRequest(param, listener);
    }

    /**
     * The old and new passwords are each encoded separately with the same ObjectUtils.encode call
     * used by loginByPwd.
     */
    public void changePwd(String oldPassword, String newPassword, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", AppConstants.updateUserPasswordKey);
        final String encodedOldPassword = ObjectUtils.encode(oldPassword);
        param.put(AppConstants.oldPasswordKey, encodedOldPassword);
        final String encodedNewPassword = ObjectUtils.encode(newPassword);
        param.put(AppConstants.newPasswordKey, encodedNewPassword);
        postRequest(param, listener);
    }

    /**
     * Same action as getShopInfo, but the shop iid comes from the caller instead of AppSettings.
     */
    public void getShopInfoById(String shopIid, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", "get_shop_info");
        param.put("shop_iid", shopIid);
        postRequest(param, listener);
    }

    /**
     * Only an action name is sent; checkShopProtocol and acceptShopProtocol rely on whatever
     * identity the HttpTask request carries.
     */
    public void checkShopProtocol(final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", AppConstants.checkShopProtocolKey);
        postRequest(param, listener);
    }

    public void acceptShopProtocol(final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", AppConstants.acceptShopProtocolKey);
        postRequest(param, listener);
    }

    /**
     * getPrintData and setPrinted send the same orders array under the same key and differ only in
     * action, so callers can pass one array to both.
     */
    public void getPrintData(JsonArray orders, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", AppConstants.getPrintLabelListKey);
        param.put(AppConstants.ordersKey, orders);
        postRequest(param, listener);
    }

    public void setPrinted(JsonArray orders, final ResultListener listener) {
        JsonObject param = new JsonObject();
        param.put("action", AppConstants.finishPrintLabelKey);
        param.put(AppConstants.ordersKey, orders);
        postRequest(param, listener);
    }

    /**
     * Polled by LoopAccessOrderService; the reply's data array holds the orders that are new.
     */
    public void checkNewOrder(final ResultListener listener) {
        // A poll that fails goes through the same toast and session handling as any other call, so
        // a relogin message during background polling can also open the login screen.
        JsonObject param = new JsonObject();
        param.put("action", AppConstants.checkNewOrderKey);
        param.put("shop_iid", AppSettings.getShopIid());
        postRequest(param, listener);
    }

    /**
     * Every public call except uploadHeadImg ends here. The listener is called once on each path:
     * onFailure(null) when offline, otherwise exactly one of onSuccess(json) or onFailure(json).
     */
    private void postRequest(JsonObject param,
                             final ResultListener listener) {
        // The offline branch calls onFailure synchronously on the caller's thread, creates no task
        // and skips session handling.
        if (!ObjectUtils.isNetworkAvailable()) {
            ToastManager
                    .getInstance()
                    .showToast(ShopApplication.getInstance()
                            .getString(R.string.main_no_network));
            listener.onFailure(null);
            return;
        }
        HttpTask task = new HttpTask(0,
                new HttpTask.HttpTaskListener() {
                    @Override
                    public void onResult(int statusCode, JsonObject json, String msg) {
                        // A null msg means the task reported no error of its own, so the server's
                        // message field decides success.
                        if (msg == null) {
                            // The comparison is exact and case-sensitive; for example, a reply
                            // message of "OK" is treated as a failure.
                            if (ObjectUtils.getMessage(json).equals(
                                    "ok")) {
                                listener.onSuccess(json);
                            } else {
                                ToastManager.getInstance().showToast(
                                        ObjectUtils.getMessage(json));
                                // The listener runs before handleSessionError, so its failure
                                // handling finishes before any redirect to AddAccountActivity or
                                // LoginActivity.
                                listener.onFailure(json);
                                handleSessionError(ObjectUtils.getMessage(json));
                            }
                        } else {
                            // A task-level error message is both shown and scanned for the relogin
                            // text, just like a server message.
                            ToastManager.getInstance().showToast(msg);
                            listener.onFailure(json);
                            handleSessionError(msg);
                        }
                    }
                });
        // The whole request object is encoded into one "params" form field rather than sent as
        // separate fields.
        task.addParam("params", ObjectUtils.encodeParams(param));
        // Using the thread pool lets several requests run at once; AsyncTask's plain execute would
        // queue them one after another.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Repeats postRequest's offline check and reply routing exactly, so a change to either
     * callback should be made in both.
     */
    private void postRequestWithFile(JsonObject param,
                                     String fileParamKey, String filePath, final ResultListener listener) {
        if (!ObjectUtils.isNetworkAvailable()) {
            ToastManager
                    .getInstance()
                    .showToast(ShopApplication.getInstance()
                            .getString(R.string.main_no_network));
            listener.onFailure(null);
            return;
        }
        HttpTask task = new HttpTask(0,
                new HttpTask.HttpTaskListener() {
                    @Override
                    public void onResult(int statusCode, JsonObject json, String msg) {
                        if (msg == null) {
                            if (ObjectUtils.getMessage(json).equals(
                                    "ok")) {
                                listener.onSuccess(json);
                            } else {
                                ToastManager.getInstance().showToast(
                                        ObjectUtils.getMessage(json));
                                listener.onFailure(json);
                                handleSessionError(ObjectUtils.getMessage(json));
                            }
                        } else {
                            ToastManager.getInstance().showToast(msg);
                            listener.onFailure(json);
                            handleSessionError(msg);
                        }
                    }
                });
        task.addParam("params", ObjectUtils.encodeParams(param));
        // The file part is added after the encoded params, under the key the caller chooses.
        task.addFile(fileParamKey, filePath);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs after the listener on every failed reply. It acts only when the message contains
     * AppConstants.reloginMessage and no redirect happened within the last five seconds. For
     * example, two session errors three seconds apart open one screen: the first sets the flag,
     * the second returns at the suppression check, and the timer clears the flag at 5000 ms.
     */
    private void handleSessionError(String message) {
        // A substring test, so the relogin text may appear anywhere inside a longer message.
        if (message.indexOf(AppConstants.reloginMessage) < 0) {
            return;
        }
        // The flag stops a burst of parallel failing requests from each opening a login screen.
        if (AppSettings.getReloginSuppressed()) {
            return;
        }
        // With more than one saved user, the first session error sends the user to
        // AddAccountActivity and keeps the token. AppSettings.enabled is set back here, so errors
        // after the five-second window take the login path.
        if (UserCache.loadUsers() != null && UserCache.loadUsers().size() > 1 && !AppSettings.enabled) {
            // Shown through the application context, since no Activity is at hand here.
            Toast.makeText(ShopApplication.getInstance(), "该账号已失效,请重新登录", Toast.LENGTH_LONG).show();
            Intent intent = new Intent(ShopApplication.getInstance(),
                    AddAccountActivity.class);
            // NEW_TASK is required because the start comes from the application context, not from
            // an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ShopApplication.getInstance().startActivity(intent);
            // Once enabled is true, this branch is never taken again for the rest of the process,
            // so the next session error goes to LoginActivity.
            AppSettings.enabled = true;
            AppSettings.setReloginSuppressed(true);
        } else {
            // The token is cleared before LoginActivity starts, so requests sent from then on
            // carry no token.
            AppConfig.setUserToken(null);

            Intent intent = new Intent(ShopApplication.getInstance(),
                    LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ShopApplication.getInstance().startActivity(intent);
            // Both screens are reached through static instance fields, and each is finished only
            // if it currently exists.
            if (MineSetActivity.instance != null) {
                MineSetActivity.instance.finish();
            }
            if (MainActivity.instance != null) {
                MainActivity.instance.finish();
            }
            AppSettings.setReloginSuppressed(true);
            // Called last, after the token is cleared and the screens are closed.
            if (sessionListener != null) {
                sessionListener.onComplete();
            }
        }
        // Clear the flag again after five seconds
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                // Timer runs this on its own background thread, not the main thread, so the flag
                // is reset off the UI thread.
                AppSettings.setReloginSuppressed(false);
            }
        }, 5000);
    }
}
