/*
 * Shows the shop account screen, whose figures and navigation are all delegated to an
 * AccountPresenter built with this activity. Each tappable row or label forwards to one presenter
 * call, and the three statement rows differ only in the number and title string they pass. Figures
 * are requested in onCreate and again in onRestart, each time after showing the loading dialog
 * when there is one. The back control returns result code 3 to the caller before finishing.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.AccountPresenter;
import com.talverix.b7shop.utils.AppSettings;

public class MineAccountActivity extends BaseActivity {

    private RelativeLayout backLayout;
    private TextView withdrawView;
    private TextView totalValueView;
    private TextView validDrawPriceView;
    private TextView drawingPriceView;
    private TextView invalidDrawPriceView;
    private TextView settleMoneyView;

    private RelativeLayout totalRow;
    private RelativeLayout drawingPriceRow;
    private RelativeLayout invalidDrawPriceRow;
    private RelativeLayout settleMoneyRow;

    private AccountPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setContentView has to come before initViews, since every findViewById there searches
        // this layout.
        setContentView(R.layout.activity_mine_account);
        // The presenter must exist before refreshData, which reaches presenter.loadIncome through
        // loadAccountInfo; a later call would hit a null presenter.
        initPresenter();
        initViews();
        refreshData();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onRestart runs when the stopped activity returns to the front, so the account figures
        // are fetched again each time the user comes back, not only on first creation.
        refreshData();
    }

    private void initPresenter() {
        presenter = new AccountPresenter(this);
    }

    /**
     * Static labels are resized by id and not kept in fields; only views that later receive text
     * or click listeners are stored.
     */
    private void initViews() {
        ((TextView)findViewById(R.id.tv_title)).setTextSize(AppSettings.textSize18);
        ((TextView)findViewById(R.id.tv_total_text)).setTextSize(AppSettings.textSize14);
        ((TextView)findViewById(R.id.tv_settle_text)).setTextSize(AppSettings.textSize14);
        ((TextView)findViewById(R.id.tv_withdraw_text)).setTextSize(AppSettings.textSize14);
        ((TextView)findViewById(R.id.tv_withdraw_yes_text)).setTextSize(AppSettings.textSize14);
        ((TextView)findViewById(R.id.tv_withdraw_no_text)).setTextSize(AppSettings.textSize14);

        backLayout = (RelativeLayout)findViewById(R.id.rl_back);

        withdrawView = (TextView)findViewById(R.id.tv_withdraw);
        totalValueView = (TextView)findViewById(R.id.tv_total_value);
        validDrawPriceView = (TextView)findViewById(R.id.tv_valid_draw_price);
        drawingPriceView = (TextView)findViewById(R.id.tv_drawing_price);
        invalidDrawPriceView = (TextView)findViewById(R.id.tv_invalid_draw_price);
        settleMoneyView = (TextView)findViewById(R.id.tv_settle_money);

        totalRow = (RelativeLayout)findViewById(R.id.rl_total);
        drawingPriceRow = (RelativeLayout)findViewById(R.id.rl_drawing_price);
        invalidDrawPriceRow = (RelativeLayout)findViewById(R.id.rl_invaild_draw_price);
        settleMoneyRow = (RelativeLayout)findViewById(R.id.rl_settle_money);

        withdrawView.setTextSize(AppSettings.textSize15);
        validDrawPriceView.setTextSize(AppSettings.textSize15);
        settleMoneyView.setTextSize(AppSettings.textSize15);
        invalidDrawPriceView.setTextSize(AppSettings.textSize15);
        drawingPriceView.setTextSize(AppSettings.textSize15);
        // The total gets the largest size, textSize30, against textSize15 for the other amounts.
        totalValueView.setTextSize(AppSettings.textSize30);

        backLayout.setOnClickListener(backClickListener);
        withdrawView.setOnClickListener(withdrawClickListener);

        totalRow.setOnClickListener(totalClickListener);
        drawingPriceRow.setOnClickListener(accountTwoListener);
        invalidDrawPriceRow.setOnClickListener(accountThreeListener);
        settleMoneyRow.setOnClickListener(accountFourListener);
    }

    private void refreshData() {
        // loadingDialog comes from BaseActivity and may be null. The request is still sent
        // without it.
        if(loadingDialog!=null) {
            loadingDialog.show();
        }
        loadAccountInfo();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Result code 3 goes to whichever activity started this one for a result; it is set
            // before finish so that it is delivered.
            MineAccountActivity.this.setResult(3);
            finish();
        }
    };

    private View.OnClickListener withdrawClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.gotoWithdraw();
        }
    };

    private View.OnClickListener totalClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.gotoGeneralIncome();
        }
    };

    private View.OnClickListener accountTwoListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The statement rows share one gotoStatement call that takes a number and a title: 2
            // with main_account2 here, and 3 and 4 with their matching strings below.
            presenter.gotoStatement(2, getString(R.string.main_account2));
        }
    };

    private View.OnClickListener accountThreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.gotoStatement(3, getString(R.string.main_account3));
        }
    };

    private View.OnClickListener accountFourListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.gotoStatement(4, getString(R.string.main_account4));
        }
    };

    private void loadAccountInfo() {
        // This only asks the presenter to load income; the text views are not filled in this
        // method.
        presenter.loadIncome();
    }
}
