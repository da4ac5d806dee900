/*
 * Runs a login by account and password. Each edit in either field reaches LoginPresenter trimmed,
 * and the login button calls presenter.login() without passing any field values. The "type" intent
 * extra is read in initPresenter before initViews uses it to choose between a logo header and a
 * title bar with a divider line. Clear icons empty their field, and focus changes decide whether
 * each icon shows.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.LoginPresenter;

public class LoginByPwdActivity extends BaseActivity {

	private RelativeLayout rlBack;
	private TextView tvPleaseInput;
	private EditText etAccount;
	private ImageView ivDeleteAccount;
	private EditText etPwd;
	private ImageView ivDeletePwd;
	private Button btnLogin;
	private TextView tvTitle;
	private ImageView ivLogo;
	private View viewLine;
	
	private LoginPresenter presenter;

	// "type" extra of the starting intent; 1 shows the title bar instead of the logo
	public int type;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_by_pwd);

		initPresenter();
		initViews();
	}

	private void initPresenter() {
		presenter = new LoginPresenter(this);
		// A missing extra gives 0, which keeps the default logo layout. It must be read here,
		// before initViews checks it.
		type = getIntent().getIntExtra("type", 0);
	}

	private void initViews() {
		rlBack = (RelativeLayout) findViewById(R.id.rl_back);
		tvPleaseInput = (TextView) findViewById(R.id.tv_please_input);
		etAccount = (EditText) findViewById(R.id.et_account);
		ivDeleteAccount = (ImageView) findViewById(R.id.iv_delete_account);
		etPwd = (EditText) findViewById(R.id.et_pwd);
		ivDeletePwd = (ImageView) findViewById(R.id.iv_delete_pwd);
		btnLogin = (Button) findViewById(R.id.btn_login);
		tvTitle = (TextView) findViewById(R.id.tv_title);
		ivLogo = (ImageView) findViewById(R.id.iv_logo);
		viewLine = (View) findViewById(R.id.view_line);

		etAccount.getPaint().setFakeBoldText(true);
		etPwd.getPaint().setFakeBoldText(true);

		etAccount.addTextChangedListener(accountWatcher);
		etPwd.addTextChangedListener(pwdWatcher);
		btnLogin.setOnClickListener(loginListener);
		ivDeleteAccount.setOnClickListener(clearAccountListener);
		ivDeletePwd.setOnClickListener(clearPwdListener);
        rlBack.setOnClickListener(backListener);
		etAccount.setOnFocusChangeListener(accountFocusListener);
		etPwd.setOnFocusChangeListener(pwdFocusListener);
		// Only 1 changes the header. Any other value leaves the layout as inflated.
		if (type == 1) {
			tvTitle.setVisibility(View.VISIBLE);
			viewLine.setVisibility(View.VISIBLE);
			ivLogo.setVisibility(View.GONE);
		}
	}

	private View.OnClickListener loginListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// No text is passed here, so the typed values reach the presenter only through the
			// watchers.
			presenter.login();
		}
	};

	private View.OnClickListener clearAccountListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			etAccount.setText("");
		}
	};

	private View.OnClickListener clearPwdListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			etPwd.setText("");
		}
	};
    
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes only this screen and returns to whichever screen started it.
            finish();
        }
    };

	private TextWatcher accountWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Fires on every keystroke. For example, typing " abc " forwards "abc".
			presenter.onAccountChanged(s.toString().trim());
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private TextWatcher pwdWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			presenter.onPwdChanged(s.toString().trim());
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private View.OnFocusChangeListener accountFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Shown only when the field has focus and holds text. The text is not trimmed, so a
			// field of only spaces still shows the icon.
			if (hasFocus && !ObjectUtils.isEmpty(etAccount.getText().toString())) {
				ivDeleteAccount.setVisibility(View.VISIBLE);
			} else {
				ivDeleteAccount.setVisibility(View.INVISIBLE);
			}
		}
	};

	private View.OnFocusChangeListener pwdFocusListener = new View.OnFocusChangeListener() {
		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus && !ObjectUtils.isEmpty(etPwd.getText().toString())) {
				ivDeletePwd.setVisibility(View.VISIBLE);
			} else {
				ivDeletePwd.setVisibility(View.INVISIBLE);
			}
		}
	};
}
