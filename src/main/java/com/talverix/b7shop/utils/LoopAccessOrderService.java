/*
 * Polls the server for new orders while the service lives: onCreate posts loop to the Handler,
 * loop runs checkNewOrder and reposts itself, and onDestroy removes it. A non-empty "data" array
 * raises one notification with the order count. With the print switch on, it also sends the
 * orders' order_sid values through getPrintData, BluetoothPrinter.printLabel and setPrinted, in
 * that order. Failures at every step are ignored, and the next poll just asks again.
 */
package com.talverix.b7shop.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.receipt.BluetoothPrinter;
import com.talverix.b7shop.utils.receipt.ReceiptCallback;

/**
 * While running, asks the server for new orders every 30 s. New orders raise a notification and,
 * with the print switch on, get their labels printed the way the order screen prints them.
 */
public class LoopAccessOrderService extends Service {

    /**
     * 30 000 ms, counted from the end of each run; the first check runs at once from onCreate.
     */
    private static final long INTERVAL = 30 * 1000;
    /**
     * Id of the channel that remind creates on Android 8 and later; creating it again with the
     * same id keeps the existing channel.
     */
    private static final String CHANNEL_ID = "new_order";

    private final Handler handler = new Handler();
    private final ShopApiClient apiClient = new ShopApiClient();

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            checkNewOrder();
            // Reposting after the check keeps one pending callback at a time, so removeCallbacks
            // in onDestroy cancels it and ends the chain.
            handler.postDelayed(this, INTERVAL);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler.post(loop);
    }

    @Override
    public void onDestroy() {
        // Without this the Handler would keep calling checkNewOrder after the service is gone.
        handler.removeCallbacks(loop);
        super.onDestroy();
    }

    private void checkNewOrder() {
        apiClient.checkNewOrder(new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                JsonArray orders = result.getJsonArray("data");
                // Only a non-empty "data" array counts as new orders, and its size goes into the
                // notification text.
                if (!ObjectUtils.isEmpty(orders)) {
                    remind(orders.size());
                    // Read on every poll, so toggling the switch takes effect from the next check
                    // without restarting the service.
                    if (AppSettings.getBooleanPref(AppConstants.switchStatePrintKey, false)) {
                        printLabels(orders);
                    }
                }
            }

            @Override
            public void onFailure(JsonObject result) {
            }
        });
    }

    private void remind(int count) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // Channels exist only from Android 8 (O), where the builder must name one; older versions
        // use the plain constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.new_order_remind, count))
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true);
        // The fixed id 1 makes each new notification replace the previous one instead of stacking.
        manager.notify(1, builder.build());
    }

    /**
     * Same steps as the today list's print button: get_print_label_list, print, finish_print_label.
     */
    private void printLabels(JsonArray orders) {
        // Only order_sid is kept from each order, and the same array goes to getPrintData and
        // later to setPrinted.
        final JsonArray orderSids = new JsonArray();
        for (int i = 0; i < orders.size(); i++) {
            orderSids.add(orders.getJsonObject(i).getString("order_sid"));
        }
        // The reply to setPrinted is not used; this listener exists because the call takes one.
        final ResultListener ignored = new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
            }

            @Override
            public void onFailure(JsonObject result) {
            }
        };
        apiClient.getPrintData(orderSids, new ResultListener() {
            @Override
            public void onSuccess(JsonObject result) {
                new BluetoothPrinter().printLabel(result, new ReceiptCallback() {
                    @Override
                    public void onReceipt(JsonArray printJobs) {
                        // Orders are marked printed only after the printer reports a receipt, so a
                        // print that never gets that far leaves them unmarked.
                        apiClient.setPrinted(orderSids, ignored);
                    }

                    @Override
                    public void onMessage(String message) {
                    }
                });
            }

            @Override
            public void onFailure(JsonObject result) {
            }
        });
    }
}
