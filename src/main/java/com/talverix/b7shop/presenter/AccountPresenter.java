/*
 * Drives the account screen of MineAccountActivity: the constructor builds a four-color pie
 * palette and looks up the views, then loadIncome fetches shop info through the inherited
 * apiClient and routes the reply to showIncome or onIncomeError. On success, four amounts are
 * shown as text and also turned into percentage slices for the PieView, with each amount paired
 * with a fixed palette index. An empty failure response swaps the content area for the no-data
 * layout. The remaining public methods only start the withdraw, statement and general-income
 * screens.
 */
package com.talverix.b7shop.presenter;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talverix.b7core.Money;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.model.PriceTier;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.GeneralIncomeActivity;
import com.talverix.b7shop.view.MineAccountActivity;
import com.talverix.b7shop.view.MineWithdrawActivity;
import com.talverix.b7shop.view.StatementActivity;
import com.talverix.b7shop.view.ui.PieView;

import java.util.ArrayList;
import java.util.List;

public class AccountPresenter extends BasePresenter {
    private TextView totalValueText;
    private TextView invalidDrawText;
    private TextView withdrawText;
    private TextView validDrawText;
    private TextView settleMoneyText;
    private TextView drawingText;
    private LinearLayout contentLayout;
    private LinearLayout noDataLayout;
    private PieView pieView;
    /**
     * Reused on every load and cleared before refilling, so the PieView always receives exactly
     * the four slices of the latest reply.
     */
    private List<PriceTier> pieItems;
    /**
     * Indexes are consumed by showIncome as 0 valid draw, 1 drawing, 2 invalid draw, 3 settle
     * money, so reordering the array recolors the slices.
     */
    private int[] pieColors;

    private MineAccountActivity activity;

    public AccountPresenter(MineAccountActivity activity) {
        this.activity = activity;
        initColors();
        initViews();
    }

    private void initColors() {
        pieColors = new int[] {
                activity.getResources().getColor(R.color.pie_color3),
                activity.getResources().getColor(R.color.pie_color2),
                activity.getResources().getColor(R.color.pie_color4),
                activity.getResources().getColor(R.color.pie_color1)
        };
        pieItems = new ArrayList<>();
    }

    private void initViews() {
        // Uses the activity's dialog so dismissProgress closes the same dialog the activity shows
        // while loading.
        loadingDialog = activity.getLoadingDialog();
        invalidDrawText = (TextView) activity.findViewById(R.id.tv_invalid_draw_price);
        settleMoneyText = (TextView) activity.findViewById(R.id.tv_settle_money);
        totalValueText = (TextView) activity.findViewById(R.id.tv_total_value);
        validDrawText = (TextView) activity.findViewById(R.id.tv_valid_draw_price);
        drawingText = (TextView) activity.findViewById(R.id.tv_drawing_price);
        withdrawText = (TextView) activity.findViewById(R.id.tv_withdraw);
        contentLayout = (LinearLayout) activity.findViewById(R.id.ll_content);
        noDataLayout = (LinearLayout) activity.findViewById(R.id.ll_no_data);
        pieView = (PieView) activity.findViewById(R.id.pieview);
    }

    /**
     * Uses the same shop-info request as ProfilePresenter; the income figures are read from its
     * data object.
     */
    public void loadIncome() {
        apiClient.getShopInfo(new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                showIncome(response);
            }
            @Override
            public void onFailure(JsonObject response) {
                onIncomeError(response);
            }
        });
    }

    private void showIncome(JsonObject response) {
        // The dialog is dismissed and the content shown before data is checked, so an empty data
        // object still leaves the content layout visible with its previous text.
        dismissProgress();
        showContent(true);
        JsonObject data = response.getJsonObject("data");

        if (!ObjectUtils.isEmpty(data)) {
            // total_money is shown exactly as the server sends it, while the four amounts below
            // are reformatted through Money.
            totalValueText.setText(data.getString("total_money"));

            // Each field is parsed with Double.valueOf, so a value that is not a numeric string
            // throws NumberFormatException and the rest of the screen is not updated.
            double settleMoney   = Double.valueOf(data.getString("settle_money"));
            double invalidDrawPrice = Double.valueOf(data.getString("invalid_draw_price"));
            double drawingPrice  = Double.valueOf(data.getString("drawing_price"));
            double validDrawPrice    = Double.valueOf(data.getString("valid_draw_price"));

            validDrawText.setText(new Money(validDrawPrice).setScale(1).toString());
            drawingText.setText(new Money(drawingPrice).setScale(1).toString());
            invalidDrawText.setText(new Money(invalidDrawPrice).setScale(1).toString());
            settleMoneyText.setText(new Money(settleMoney).setScale(1).toString());

            // Sum of the four parts, so the four percentages add up to 100; for example valid 50,
            // drawing 10, invalid 10, settle 30 gives total 100 and slices 50, 10, 10, 30.
            double total = settleMoney + drawingPrice + validDrawPrice + invalidDrawPrice;

            pieItems.clear();
            PriceTier item;

            // Each slice is its part's share of total in percent, paired with the palette color at
            // the matching index.
            item = new PriceTier(validDrawPrice/total * 100, pieColors[0]);
            pieItems.add(item);

            item = new PriceTier(drawingPrice/total * 100, pieColors[1]);
            pieItems.add(item);

            item = new PriceTier(invalidDrawPrice/total * 100, pieColors[2]);
            pieItems.add(item);

            item = new PriceTier(settleMoney/total * 100, pieColors[3]);
            pieItems.add(item);

            pieView.setItems(pieItems);
        }
    }

    private void onIncomeError(JsonObject response) {
        // Any failure closes the loading dialog; only an empty response switches to the no-data
        // layout, and other failure replies leave the current views as they are.
        dismissProgress();

        if (ObjectUtils.isEmpty(response)) {
            showContent(false);
        }
    }

    public void gotoWithdraw() {
        activity.startActivity(new Intent().setClass(activity, MineWithdrawActivity.class));
    }

    public void gotoStatement(int index, String title) {
        Intent intent = new Intent(activity, StatementActivity.class);
        intent.putExtra("index", index);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }

    public void gotoGeneralIncome(){
        Intent intent = new Intent(activity, GeneralIncomeActivity.class);
        activity.startActivity(intent);
    }

    /**
     * INVISIBLE rather than GONE, so the hidden views keep their space in the layout.
     */
    private void showContent(boolean show) {
        if (show) {
            withdrawText.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            noDataLayout.setVisibility(View.INVISIBLE);
        } else {
            withdrawText.setVisibility(View.INVISIBLE);
            contentLayout.setVisibility(View.INVISIBLE);
            noDataLayout.setVisibility(View.VISIBLE);
        }
    }

    private void dismissProgress() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
