/*
 * Shows the details of one order, whose id comes in the launching intent, as a single-row list
 * with pull-to-refresh and a print action. onCreate creates the presenter, the adapter and an
 * empty order object, wires the views, then shows the loading dialog and asks the presenter to
 * load the detail. The adapter's setOrderData swaps in a new order and redraws, and
 * presenter.bindOrder fills the row. Leaving by the back area or the back key sets
 * AppSettings.ordersChanged and hands the intent's random code to presenter.finishWithResult.
 */
package com.talverix.b7shop.view;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aspsine.swipetoloadlayout.OnRefreshListener;
import com.aspsine.swipetoloadlayout.SwipeToLoadLayout;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.OrderInfoPresenter;
import com.talverix.b7shop.utils.AppSettings;

public class OrderInfoActivity extends BaseActivity {
    private OrderAdapter adapter;
    private SwipeToLoadLayout swipeLayout;
    private ListView listView;
    private RelativeLayout backLayout;
    private TextView printView;

    private OrderInfoPresenter presenter;

    private String orderId;
    private JsonObject orderData;
    /**
     * Replaced in initPresenter by the intent's random_code extra, which is also -1 when absent;
     * it is only passed to finishWithResult.
     */
    private int randomCode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_info);

        initPresenter();
        initViews();
        loadOrder();
    }

    public OrderAdapter getAdapter() {
        return adapter;
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The flag is set on every exit, whether or not the order was changed.
            AppSettings.ordersChanged = true;
            presenter.finishWithResult(randomCode);
        }
    };

    private OnRefreshListener refreshListener = new OnRefreshListener() {
        @Override
        @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR1)
        public void onRefresh() {
            // Reloads with the orderId that loadOrder read from the intent.
            presenter.reload(orderId);
        }
    };

    private View.OnClickListener printClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.print();
        }
    };

    private void initPresenter() {
        presenter = new OrderInfoPresenter(this);

        randomCode = getIntent().getIntExtra("random_code", -1);
        // The adapter and the empty order exist before initViews attaches the adapter, so the list
        // starts with zero rows instead of reading an unset order.
        adapter = new OrderAdapter();
        orderData = new JsonObject();
    }

    private void initViews() {
        swipeLayout = (SwipeToLoadLayout) findViewById(R.id.sll_layout);
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        listView = (ListView) findViewById(R.id.swipe_target);
        printView = (TextView) findViewById(R.id.tv_print);

        listView.setAdapter(adapter);

        swipeLayout.setOnRefreshListener(refreshListener);
        backLayout.setOnClickListener(backClickListener);
        printView.setOnClickListener(printClickListener);

        ((TextView) findViewById(R.id.tv_title)).setTextSize(AppSettings.textSize18);
    }

    private void loadOrder() {
        // loadingDialog comes from the base class and may be null, hence the check.
        if (loadingDialog != null) loadingDialog.show();

        // The extra's key is a string resource, not a literal, so the sender must build it from
        // the same resource.
        orderId = getIntent().getStringExtra(getString(R.string.main_order_id));

        presenter.loadDetail(orderId);
    }

    @Override
    public void onBackPressed() {
        AppSettings.ordersChanged = true;
        // The default back behavior is not called, so the back key takes the same path as the back
        // area.
        presenter.finishWithResult(randomCode);
    }

    public class ViewHolder {
        public TextView number;
        public TextView state;
        public TextView orderTime;
        public TextView sendTime;
        public TextView tag;
        public TextView remark;
        public TextView amount;
        public TextView price;
        public TextView shopPrice;

        public LinearLayout contentLayout;
    }

    public class OrderAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // At most one row: 1 once the order has create_time, 0 otherwise, for example for the
            // empty object set in initPresenter.
            return orderData.get("create_time") == null ? 0 : 1;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // A new row is inflated, its views are collected into a ViewHolder and its text sizes
            // are set once. A recycled row takes the holder back from its tag.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = View.inflate(ShopApplication.getContext(), R.layout.item_order_info, null);

                holder.number = (TextView) convertView.findViewById(R.id.tv_number);
                holder.state = (TextView) convertView.findViewById(R.id.tv_state);
                holder.orderTime = (TextView) convertView.findViewById(R.id.tv_ordertime);
                holder.sendTime = (TextView) convertView.findViewById(R.id.tv_sendtime);
                holder.tag = (TextView) convertView.findViewById(R.id.tv_tag);
                holder.remark = (TextView) convertView.findViewById(R.id.tv_remark);
                holder.amount = (TextView) convertView.findViewById(R.id.tv_amount);
                holder.price = (TextView) convertView.findViewById(R.id.tv_price);
                holder.shopPrice = (TextView) convertView.findViewById(R.id.tv_shop_price);

                holder.contentLayout = (LinearLayout) convertView.findViewById(R.id.layout_content1);

                ((TextView) convertView.findViewById(R.id.tv_order)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_number)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_state)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_ordertime_text)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_sendtime_text)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_tag_text)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_remark_text)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_ordertime)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_sendtime)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_tag)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_remark)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_amount)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_price)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_inall)).setTextSize(AppSettings.textSize14);
                ((TextView) convertView.findViewById(R.id.tv_order_info)).setTextSize(AppSettings.textSize15);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Runs for new and recycled rows alike, so every draw rebinds from the current
            // orderData.
            presenter.bindOrder(holder, orderData);
            return convertView;
        }

        public void setOrderData(JsonObject data) {
            // Writes the outer activity's field, which getCount and getView read, then asks the
            // list to redraw.
            orderData = data;
            this.notifyDataSetChanged();
        }
    }
}
