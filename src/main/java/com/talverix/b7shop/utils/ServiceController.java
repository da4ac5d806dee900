/*
 * Starts and stops LoopAccessOrderService through the activity it was built with. Both methods
 * build an explicit intent for that same service class.
 */
package com.talverix.b7shop.utils;

import android.content.Intent;

import com.talverix.b7shop.view.BaseActivity;

public class ServiceController<T extends BaseActivity> {
    private T activity;

    public ServiceController(T activity) {
        this.activity = activity;
    }

    public void startLoopService() {
        Intent intent = new Intent(activity, LoopAccessOrderService.class);
        activity.startService(intent);
    }

    public void stopLoopService() {
        Intent intent = new Intent(activity, LoopAccessOrderService.class);
        activity.stopService(intent);
    }
}
