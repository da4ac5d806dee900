/*
 * Runs phone-and-code login for LoginActivity. The constructor registers an SMS broadcast receiver
 * and creates a 60-second timer for resending a text code and a 10-second timer for the voice code
 * link. requestCode asks the server for a code and, on success, starts the matching timer;
 * codeSent stays true while the text countdown runs and stops onMobileChanged from touching the
 * get-code button. Incoming SMS bodies are reduced to their digits and written into the code
 * field. On login success the returned ids and token go to AppSettings and UserCache and
 * MainActivity replaces this screen; release unregisters the receiver and cancels both timers.
 */
package com.talverix.b7shop.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.utils.UserCache;
import com.talverix.b7shop.view.LoginActivity;
import com.talverix.b7shop.view.LoginByPwdActivity;
import com.talverix.b7shop.view.MainActivity;

public class LoginPresenter2 extends BasePresenter {
	private TextView welcomeText;
	private TextView hintText;
	private EditText mobileInput;
	private ImageView clearMobileButton;
	private RelativeLayout getCodeLayout;
	private TextView getCodeText;
	private EditText codeInput;
	private ImageView clearCodeButton;
	private TextView voiceCodeText;
	private Button loginButton;
	private TextView jumpText;

	private SmsReceiver smsReceiver;
	/**
	 * The action of the platform broadcast sent when an SMS arrives, used by registerSmsReceiver.
	 */
	private final String smsAction = "android.provider.Telephony.SMS_RECEIVED";

	private CodeTimer sendCodeTimer;
	private VoiceCodeTimer voiceCodeTimer;

	private LoginActivity activity;
	/**
	 * Phone number of the last code request; onMobileChanged re-arms the get-code button only when
	 * the typed number differs from it.
	 */
	private String lastPhone = "";
	/**
	 * True from a successful text-code request until CodeTimer finishes.
	 */
	private boolean codeSent = false;

	public LoginPresenter2(LoginActivity activity) {
		this.activity = activity;
		initHelpers();
		initViews();
	}

	private void initHelpers() {
		smsReceiver = new SmsReceiver();
		registerSmsReceiver();
		// 60000 ms with a 1000 ms step, so onTick shows the remaining seconds roughly once per
		// second.
		sendCodeTimer = new CodeTimer(60000, 1000);
		// Its ticks do nothing; only onFinish, ten seconds later, re-enables the voice link.
		voiceCodeTimer = new VoiceCodeTimer(10000, 1000);
	}

	private void initViews() {
		welcomeText = (TextView) activity.findViewById(R.id.tv_welcome_register);
		hintText = (TextView) activity.findViewById(R.id.tv_please_input);
		mobileInput = (EditText) activity.findViewById(R.id.et_mobile);
		clearMobileButton = (ImageView) activity.findViewById(R.id.iv_delete_mobile);
		getCodeLayout = (RelativeLayout) activity.findViewById(R.id.rl_get_code);
		getCodeText = (TextView) activity.findViewById(R.id.tv_get_code);
		codeInput = (EditText) activity.findViewById(R.id.et_code);
		clearCodeButton = (ImageView) activity.findViewById(R.id.iv_delete_code);
		voiceCodeText = (TextView) activity.findViewById(R.id.tv_get_voice_code);
		loginButton = (Button) activity.findViewById(R.id.btn_login);
		jumpText = (TextView) activity.findViewById(R.id.tv_jump);
		// voiceClickListener is a field initializer, which Java runs before the constructor body,
		// so it is already set when initViews attaches it.
		voiceCodeText.setOnClickListener(voiceClickListener);
		voiceCodeText.setTextSize(AppSettings.textSize14);
	}

	/**
	 * 向服务器请求验证码
	 * @param type 0.发送验证码短信 1.发送语音验证码
	 */
	public void requestCode(String mobile, final int type) {
		// Recorded before the request, so it changes even when the request fails.
		lastPhone = mobile;
		// Failures are ignored: no timer starts and the buttons keep their state.
		apiClient.sendRandomCode(mobile, type, new ResultListener() {
			@Override
			public void onSuccess(JsonObject response) {
				onCodeRequested(type);
			}
			@Override
			public void onFailure(JsonObject response) {}
		});
	}

	/**
	 * The parameter is the request type: 0 for a text code, anything else is treated as voice.
	 */
	private void onCodeRequested(int code) {
		codeInput.requestFocus();
		if (code == 0) {
			AppSettings.uiManager.showToast(activity.getString(R.string.main_get_code_success));
			// Starting the timer and setting codeSent together keep the get-code button locked
			// until CodeTimer.onFinish clears both.
			sendCodeTimer.start();
			codeSent = true;
		} else {
			voiceCodeTimer.start();
			// The voice link stays disabled until VoiceCodeTimer.onFinish re-enables it.
			voiceCodeText.setEnabled(false);
			voiceCodeText.setText(activity.getString(R.string.main_get_code_by_voice_success));
		}
	}

	public void login(String mobile, String code) {
		apiClient.login(mobile, code, new ResultListener() {
			@Override
			public void onSuccess(JsonObject response) {
				onLoginSuccess(response);
			}
			@Override
			public void onFailure(JsonObject response) {}
		});
	}

	private void onLoginSuccess(JsonObject response) {
		JsonObject map = response.getJsonObject("data");
		// An empty data object stores nothing and leaves the user on this screen.
		if (!ObjectUtils.isEmpty(map)) {
			String shopIid = map.getString("shop_iid");
			// shop_iid is handed to AppSettings twice, through setShopIid and under the key
			// shop_iid.
			AppSettings.setShopIid(shopIid);
			AppSettings.putString("shop_iid", shopIid);
			AppSettings.putInt("user_iid", map.getInt("user_iid"));
			AppSettings.setUserToken(map.getString("user_token"));

			UserCache.saveUser(map);
			activity.startActivity(new Intent().setClass(activity, MainActivity.class));
			// Finishing removes the login screen, so going back from MainActivity does not return
			// here.
			activity.finish();
		}
	}

	public void release() {
		if (smsReceiver != null) {
			// The field is nulled after unregistering so a second release call skips it;
			// unregistering a receiver twice throws IllegalArgumentException.
			activity.unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}

		if (null != sendCodeTimer) {
			sendCodeTimer.cancel();
		}

		if (null != voiceCodeTimer) {
			voiceCodeTimer.cancel();
		}
	}

	/**
	 * Shows the clear button only for a non-empty phone, then updates the code controls and always
	 * re-checks the login button.
	 */
	public void onMobileChanged(String phone) {
		if (ObjectUtils.isEmpty(phone)) {
			clearMobileButton.setVisibility(View.INVISIBLE);
		} else {
			clearMobileButton.setVisibility(View.VISIBLE);
		}

		// While a text code is counting down, phone edits leave the get-code button and voice
		// link as they are; the login button always follows the phone and the code.
		if (!codeSent) {
			if (!ObjectUtils.isEmpty(phone)) {
				// Typing the same number as the last request leaves the get-code button unchanged;
				// only a different number re-enables it and resets its text.
				if (!lastPhone.equals(phone)) {
					if (!ObjectUtils.isEmpty(sendCodeTimer)) {
						sendCodeTimer.cancel();
						getCodeText.setText(activity.getString(R.string.main_login_send_code));
					}

					getCodeLayout.setEnabled(true);
					getCodeText.setEnabled(true);
					getCodeLayout.setBackgroundResource(R.drawable.selected_green1_corners15);
				}

				voiceCodeText.setVisibility(View.VISIBLE);
			} else {
				// An empty phone disables the get-code button and hides the voice link.
				getCodeLayout.setEnabled(false);
				getCodeText.setEnabled(false);
				getCodeLayout.setBackgroundResource(R.drawable.normal_gray_corners15);
				voiceCodeText.setVisibility(View.INVISIBLE);
			}
		}

		updateLoginButton();
	}

	public void onCodeChanged(String code) {
		if (!ObjectUtils.isEmpty(code)) {
			clearCodeButton.setVisibility(View.VISIBLE);
		} else {
			clearCodeButton.setVisibility(View.INVISIBLE);
		}

		updateLoginButton();
	}

	public void openPasswordLogin() {
		Intent intent = new Intent(activity, LoginByPwdActivity.class);
		intent.putExtra("type", 0);
		activity.startActivity(intent);
	}

	/**
	 * Reads both inputs directly rather than using the caller's argument, so a change to either
	 * field re-checks both.
	 */
	private void updateLoginButton() {
		String phone = mobileInput.getText().toString().trim();
		String code = codeInput.getText().toString().trim();
		// Requires exactly four characters after trimming: "4821" enables login, "482" or "48210"
		// does not.
		if (code.length() == 4 && !ObjectUtils.isEmpty(phone)) {
			loginButton.setEnabled(true);
		} else {
			loginButton.setEnabled(false);
		}
	}

	private void registerSmsReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(smsAction);
		// 1000 is the highest priority Android accepts for ordinary receivers, so this one is
		// placed early among SMS receivers.
		filter.setPriority(1000);
		activity.registerReceiver(smsReceiver, filter);
	}

	/**
	 * Keeps every digit of the body in order and drops everything else: "Your code: 4821" becomes
	 * "4821".
	 */
	private void fillSmsCode(String smsBody) {
		char[] chars = smsBody.toCharArray();
		StringBuffer numbers = new StringBuffer();

		for (int i = 0; i < chars.length; i++) {
			if ('0' <= chars[i] && chars[i] <= '9') {
				numbers.append(chars[i]);
			}
		}

		if (!ObjectUtils.isEmpty(codeInput)) {
			// Replaces any text already typed in the code field.
			codeInput.setText(numbers.toString());
		}
	}

	private View.OnClickListener voiceClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String mobile = mobileInput.getText().toString().trim();
			requestCode(mobile, 1);
		}
	};

	private class VoiceCodeTimer extends CountDownTimer {
		public VoiceCodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long arg0) {}

		@Override
		public void onFinish() {
			voiceCodeText.setEnabled(true);
			voiceCodeText.setText(activity.getString(R.string.send_voice_code_again));
		}
	}

	class CodeTimer extends CountDownTimer {
		public CodeTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onTick(long millisUntilFinished) {
			getCodeText.setEnabled(false);
			// Shows whole seconds left followed by the resend text; 59400 ms left shows 59.
			getCodeText.setText((millisUntilFinished / 1000) + activity.getString(R.string.main_login_resend));
			getCodeLayout.setBackgroundResource(R.drawable.normal_gray_corners15);
		}

		@Override
		public void onFinish() {
			// The button is re-enabled only if a phone is still entered, but codeSent is cleared
			// and the label reset in every case.
			if (!ObjectUtils.isEmpty(mobileInput.getText().toString().trim())) {
				getCodeText.setEnabled(true);
				getCodeLayout.setBackgroundResource(R.drawable.selected_green1_corners15);
			}
			codeSent = false;
			getCodeText.setText(activity.getString(R.string.main_login_send_code));
		}
	}

	// 短信广播接收者
	private class SmsReceiver extends BroadcastReceiver {
		public SmsReceiver() {}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each PDU is decoded and filled in separately, so when a broadcast carries several
			// parts the digits of the last part end up in the code field.
			Object[] pdus = (Object[]) intent.getExtras().get("pdus");
			for (Object pdu : pdus) {
				byte[] pdu_byte = (byte[]) pdu;
				android.telephony.SmsMessage sms = android.telephony.SmsMessage.createFromPdu(pdu_byte);
				String smsBody = sms.getMessageBody();
				fillSmsCode(smsBody);
			}
		}
	}
}
