/*
 * Adds another account by signing in with a phone number and a verification code. The activity
 * only reads the inputs and forwards them: code requests, login, the switch to password login and
 * every text change go to AddAccountPresenter. The presenter is created before the views are
 * wired, because every listener and watcher calls it, and its timers are cancelled when the screen
 * is destroyed.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.AddAccountPresenter;
import com.talverix.b7shop.view.ui.CanClearEditText;

public class AddAccountActivity extends BaseActivity {
    private CanClearEditText mobileEdit, codeEdit;
    private RelativeLayout getCodeLayout;
    private TextView getCodeView, getCodeVoiceView,jumpView;
    private Button loginButton;
    private AddAccountPresenter accountPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_account);
        // Runs before initViews so accountPresenter exists before any click or text event can
        // reach a listener.
        initPresenter();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the presenter's timers along with the screen, so they do not keep running after
        // the activity is gone.
        accountPresenter.cancelTimers();
    }

    private void initPresenter() {
        accountPresenter = new AddAccountPresenter(this);
    }

    private void initViews() {
        mobileEdit = (CanClearEditText) findViewById(R.id.et_mobile);
        getCodeLayout = (RelativeLayout) findViewById(R.id.rl_get_code);
        getCodeView = (TextView) findViewById(R.id.tv_get_code);
        codeEdit = (CanClearEditText) findViewById(R.id.et_code);
        getCodeVoiceView = (TextView) findViewById(R.id.tv_get_voice_code);
        loginButton = (Button) findViewById(R.id.btn_login);
        jumpView = (TextView) findViewById(R.id.tv_jump);

        findViewById(R.id.rl_back).setOnClickListener(backClickListener);
        loginButton.setOnClickListener(loginClickListener);
        getCodeView.setOnClickListener(getCodeClickListener);
        jumpView.setOnClickListener(jumpClickListener);


        // Each watcher reports the trimmed text on every edit, so the presenter sees the input
        // live and not only when it is submitted.
        mobileEdit.addTextChangedListener(mobileTextWatcher);
        codeEdit.addTextChangedListener(codeTextWatcher);
    }


    //获取验证码
    private View.OnClickListener getCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the trimmed phone number, so surrounding spaces never reach the request. The
            // second argument is passed as given.
            accountPresenter.requestCode(mobileEdit.getText().toString().trim(), 0);
        }
    };


    //返回键
    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            finish();
        }
    };


    //登录按钮点击事件
    private View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both fields are trimmed before login, so typing " 12 " sends "12".
            String code = codeEdit.getText().toString().trim();
            String mobile = mobileEdit.getText().toString().trim();
            accountPresenter.login(mobile, code);
        }
    };


    private View.OnClickListener jumpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Passes the switch to password login to the presenter.
            accountPresenter.openPasswordLogin();
        }
    };


    private TextWatcher mobileTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Reports the trimmed number after each change, which lets the presenter react while
            // the user types.
            accountPresenter.onMobileChanged(charSequence.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };


    private TextWatcher codeTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // Reports the trimmed code on every change, the same way the phone watcher does.
            accountPresenter.onCodeChanged(charSequence.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable editable) {
        }
    };


}
