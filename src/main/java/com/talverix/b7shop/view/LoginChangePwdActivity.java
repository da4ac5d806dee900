/*
 * Runs a password change form with old, new and confirm fields. Each field's watcher forwards its
 * trimmed text, together with that field's clear icon, to ChangePwdPresenter.onInputChanged. Two
 * small listener classes tie each field to its icon: one shows or hides the icon on focus change,
 * and the other empties the field when the icon is tapped. On any focus change that hides an icon,
 * the new password is checked for a minimum length of 6. The confirm button calls
 * presenter.submit().
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.ChangePwdPresenter;
import com.talverix.b7shop.utils.AppSettings;

public class LoginChangePwdActivity extends BaseActivity {
	private RelativeLayout rlBack;
	private EditText etOldPwd;
	private ImageView ivDeleteOldPwd;
	private EditText etNewPwd;
	private ImageView ivDeleteNewPwd;
	private EditText etNewPwdAffirm;
	private ImageView ivDeleteNewPwdAffirm;
	private Button btnSure;

	private ChangePwdPresenter presenter;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_change_pwd);
		initPresenter();
		initViews();
	}

	private void initPresenter() {
		presenter=new ChangePwdPresenter(this);
	}

	private void initViews() {
		rlBack=(RelativeLayout)findViewById(R.id.rl_back);
		etOldPwd=(EditText)findViewById(R.id.et_old_pwd);
		ivDeleteOldPwd=(ImageView)findViewById(R.id.iv_delete_old_pwd);
		etNewPwd=(EditText)findViewById(R.id.et_new_pwd);
		ivDeleteNewPwd=(ImageView)findViewById(R.id.iv_delete_new_pwd);
		etNewPwdAffirm=(EditText)findViewById(R.id.et_new_pwd_affirm);
		ivDeleteNewPwdAffirm=(ImageView)findViewById(R.id.iv_delete_new_pwd_affirm);
		btnSure=(Button)findViewById(R.id.btn_sure);
		
		etOldPwd.addTextChangedListener(oldPwdWatcher);
		etNewPwd.addTextChangedListener(newPwdWatcher);
		etNewPwdAffirm.addTextChangedListener(affirmPwdWatcher);
		
		// Each field gets its own listener instance bound to its own icon, so the three fields
		// share one behaviour without three anonymous classes.
		etOldPwd.setOnFocusChangeListener(new ClearIconFocusListener(etOldPwd, ivDeleteOldPwd));
		etNewPwd.setOnFocusChangeListener(new ClearIconFocusListener(etNewPwd, ivDeleteNewPwd));
		etNewPwdAffirm.setOnFocusChangeListener(new ClearIconFocusListener(etNewPwdAffirm, ivDeleteNewPwdAffirm));
		
		rlBack.setOnClickListener(backListener);
		btnSure.setOnClickListener(sureListener);
		
		ivDeleteOldPwd.setOnClickListener(new ClearTextListener(etOldPwd));
		ivDeleteNewPwd.setOnClickListener(new ClearTextListener(etNewPwd));
		ivDeleteNewPwdAffirm.setOnClickListener(new ClearTextListener(etNewPwdAffirm));
		
		// Text sizes come from values held in AppSettings rather than from the layout.
		etOldPwd.setTextSize(AppSettings.textSize22);
		etNewPwd.setTextSize(AppSettings.textSize22);
		etNewPwdAffirm.setTextSize(AppSettings.textSize22);
		((TextView)findViewById(R.id.tv_title)).setTextSize(AppSettings.textSize18);
	}
    private OnClickListener backListener=new OnClickListener(){

		@Override
		public void onClick(View v) {
			finish();
		}
    	
    };
    
    private OnClickListener sureListener=new OnClickListener(){

		@Override
		public void onClick(View v) {
			presenter.submit();
		}
    	
    };
    
	/**
	 * The else branch runs both on losing focus and on gaining focus while the field is blank. In
	 * either case the length check below can show a toast. For example, moving into an empty
	 * confirm field while the new password is "abc" gives the warning.
	 */
	private class ClearIconFocusListener implements OnFocusChangeListener {
		private EditText editText;
		private ImageView clearIcon;

		private ClearIconFocusListener(EditText editText, ImageView clearIcon) {
			this.editText = editText;
			this.clearIcon = clearIcon;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Trimmed here, so a field of only spaces counts as empty and hides the icon.
			if (hasFocus && !ObjectUtils.isEmpty((editText.getText().toString().trim()))) {
				clearIcon.setVisibility(View.VISIBLE);
			} else {
				clearIcon.setVisibility(View.INVISIBLE);
				// Always checks the new-password field, whichever field this listener is bound to.
				String pwd = LoginChangePwdActivity.this.etNewPwd.getText().toString().trim();
				// An empty or all-space new password gives no warning.
				if (ObjectUtils.isEmpty(pwd)) {
					return;
				}

				// Counts the trimmed length, so "  abc12  " counts as 5 characters and shows the
				// toast.
				if (pwd.length() <6 ) {
					Toast.makeText(LoginChangePwdActivity.this, getString(R.string.pwd_must_more_6), Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	private class ClearTextListener implements OnClickListener {
		private EditText editText;

		private ClearTextListener(EditText editText) {
			this.editText = editText;
		}

		@Override
		public void onClick(View v) {
			editText.setText("");
		}
	}
	
    private TextWatcher oldPwdWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The icon travels with the text, so the presenter knows which field's icon the input
            // belongs to.
            presenter.onInputChanged(s.toString().trim(), ivDeleteOldPwd);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher newPwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            presenter.onInputChanged(s.toString().trim(), ivDeleteNewPwd);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    
    private TextWatcher affirmPwdWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            presenter.onInputChanged(s.toString().trim(), ivDeleteNewPwdAffirm);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
}
