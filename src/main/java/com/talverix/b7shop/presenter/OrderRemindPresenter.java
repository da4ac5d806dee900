/*
 * Keeps a reference to the order-reminder activity; init, called from the constructor, has an
 * empty body.
 */
package com.talverix.b7shop.presenter;

import com.talverix.b7shop.view.OrderRemindActivity;

public class OrderRemindPresenter extends BasePresenter {

    private OrderRemindActivity activity;

    public OrderRemindPresenter(OrderRemindActivity activity) {
        this.activity = activity;
        init();
    }

    private void init() {

    }

}
