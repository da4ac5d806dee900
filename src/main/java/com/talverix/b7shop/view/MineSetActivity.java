/*
 * Settings screen whose rows each forward one tap to MineSetPresenter: account management,
 * feedback, help, printer settings, password change, order reminders, cache clearing, version
 * update and exit. A long press on the version button shows about info instead of an update.
 * onCreate sets the static instance, inflates the layout, creates the presenter, wires the views
 * and then asks the presenter to check the version.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.MineSetPresenter;
import com.talverix.b7shop.utils.AppSettings;

public class MineSetActivity extends BaseActivity {

    private MineSetPresenter presenter;
    /**
     * Assigned in onCreate and never reset in this class, so it refers to the most recently
     * created instance of this screen.
     */
    public static MineSetActivity instance = null;

    /**
     * Only kept for wiring listeners; no other method reads these fields.
     */
    private Button changePwdButton, orderRemindButton, printButton, feedbackButton, clearButton, versionButton;
    private RelativeLayout exitLayout, backLayout, accountLayout;


    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    private View.OnClickListener feedbackClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //跳转到意见反馈界面；
            presenter.openFeedback();
        }
    };

    private View.OnClickListener helpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.openHelp();
        }
    };

    private View.OnClickListener printClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //跳转到打印机设置界面；
            presenter.openPrinterSettings();
        }
    };


    private View.OnClickListener changePwdClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //跳转到修改密码界面；
            presenter.openChangePassword();
        }
    };

    private View.OnClickListener orderRemindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //跳转到接单提醒设置界面；
            presenter.openOrderRemind();
        }
    };

    private View.OnClickListener clearClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //清理缓存；
            presenter.clearCache();
        }
    };

    private View.OnClickListener versionClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //版本更新；
            presenter.onUpdateClick();
        }
    };

    private View.OnLongClickListener versionLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so the version button's click listener does
            // not also fire.
            presenter.showAboutInfo();
            return true;
        }
    };

    private View.OnClickListener exitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One tap runs both calls: clearSession first, while the token it sends is still set.
            presenter.clearSession();
            presenter.logout();
        }
    };

    private View.OnClickListener accountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.openAccountManagement();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else in onCreate, so instance is already assigned while the
        // presenter is built and the version check starts.
        instance = this;
        setContentView(R.layout.activity_mine_set);
        // The presenter must exist before loadData, which calls it right away; the click listeners
        // only reach it later.
        initPresenter();
        initViews();
        loadData();
    }

    // ------------------------------------------------------------------------- <private>

    private void initPresenter() {
        presenter = new MineSetPresenter(this);
    }

    /**
     * Labels use textSize16. The secondary texts tv_cache and tv_version_new use textSize14.
     */
    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setTextSize(AppSettings.textSize18);
        ((TextView) findViewById(R.id.tv_account_management)).setTextSize(AppSettings.textSize16);
        ((TextView) findViewById(R.id.tv_feedback)).setTextSize(AppSettings.textSize16);
        ((TextView) findViewById(R.id.tv_change_pwd)).setTextSize(AppSettings.textSize16);
        ((TextView) findViewById(R.id.tv_order_remind)).setTextSize(AppSettings.textSize16);
        ((TextView) findViewById(R.id.tv_cache)).setTextSize(AppSettings.textSize14);
        ((TextView) findViewById(R.id.tv_clear)).setTextSize(AppSettings.textSize16);
        ((TextView) findViewById(R.id.tv_print)).setTextSize(AppSettings.textSize16);
        ((TextView) findViewById(R.id.tv_version)).setTextSize(AppSettings.textSize16);
        ((TextView) findViewById(R.id.tv_version_new)).setTextSize(AppSettings.textSize14);
        ((TextView) findViewById(R.id.tv_exit)).setTextSize(AppSettings.textSize16);

        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        feedbackButton = (Button) findViewById(R.id.btn_feedback);
        changePwdButton = (Button) findViewById(R.id.btn_change_pwd);
        orderRemindButton = (Button) findViewById(R.id.btn_order_remind);
        clearButton = (Button) findViewById(R.id.btn_clear);
        versionButton = (Button) findViewById(R.id.btn_version);
        exitLayout = (RelativeLayout) findViewById(R.id.rl_exit);
        accountLayout = (RelativeLayout) findViewById(R.id.rl_account_management);
        printButton = (Button) findViewById(R.id.btn_print);

        backLayout.setOnClickListener(backClickListener);
        feedbackButton.setOnClickListener(feedbackClickListener);
        // The help row is looked up and wired inline and is not kept in a field.
        findViewById(R.id.rl_help).setOnClickListener(helpClickListener);
        printButton.setOnClickListener(printClickListener);
        changePwdButton.setOnClickListener(changePwdClickListener);
        orderRemindButton.setOnClickListener(orderRemindClickListener);
        clearButton.setOnClickListener(clearClickListener);
        versionButton.setOnClickListener(versionClickListener);
        // The version button has both listeners: a tap updates, a long press shows about info.
        versionButton.setOnLongClickListener(versionLongClickListener);
        exitLayout.setOnClickListener(exitClickListener);
        accountLayout.setOnClickListener(accountClickListener);
    }

    private void loadData() {
        // Runs on every creation of this screen, so the version is checked each time it opens.
        presenter.checkVersion();
    }
}
