/*
 * Runs SMS-code login for adding an account: views and two countdowns are set up once in the
 * constructor. requestCode sends an SMS code (type 0) or a voice code (any other type). On success
 * it starts the matching countdown. codeSending is true from an SMS success until SendCodeTimer
 * finishes, and while it is true onMobileChanged leaves the send button alone. A successful login
 * stores the shop id, user id and token, caches the user and closes the screen. The login button
 * is enabled only by updateLoginButton, which runs on each mobile or code change.
 */
package com.talverix.b7shop.presenter;

import android.content.Intent;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.utils.UserCache;
import com.talverix.b7shop.view.AddAccountActivity;
import com.talverix.b7shop.view.LoginByPwdActivity;
import com.talverix.b7shop.view.ui.CanClearEditText;

/**
 * 账号添加时的业务逻辑
 *
 */
public class AddAccountPresenter extends BasePresenter {
  private AddAccountActivity activity;
  private CanClearEditText mobileInput, codeInput;
  private TextView getCodeText, voiceCodeText, jumpText;
  private RelativeLayout getCodeLayout;
  private Button loginButton;
  private SendCodeTimer codeTimer;
  private VoiceCodeTimer voiceTimer;
  /**
   * True only while the 60-second SMS countdown runs; set in onCodeRequested, cleared in
   * SendCodeTimer.onFinish.
   */
  private boolean codeSending = false;
  /**
   * Number of the last code request; starting as "" makes any non-empty number count as changed in
   * onMobileChanged.
   */
  private String lastMobile = "";
  
  public AddAccountPresenter(AddAccountActivity activity) {
    this.activity = activity;
    initTimers();
    bindViews();
  }
  
  private void initTimers() {
    // 60,000 ms with 1,000 ms ticks, so the send button counts down about 60 steps of whole
    // seconds.
    this.codeTimer = new SendCodeTimer(60 * 1000, 1000);
    // 10,000 ms voice cooldown; its ticks do nothing and only onFinish re-enables the voice link.
    this.voiceTimer = new VoiceCodeTimer(10 * 1000, 1000);
  }
  
  private void bindViews() {
    mobileInput = (CanClearEditText) activity.findViewById(R.id.et_mobile);
    getCodeLayout = (RelativeLayout) activity.findViewById(R.id.rl_get_code);
    getCodeText = (TextView) activity.findViewById(R.id.tv_get_code);
    codeInput = (CanClearEditText) activity.findViewById(R.id.et_code);
    voiceCodeText = (TextView) activity.findViewById(R.id.tv_get_voice_code);
    loginButton = (Button) activity.findViewById(R.id.btn_login);
    jumpText = (TextView) activity.findViewById(R.id.tv_jump);
    
    voiceCodeText.setOnClickListener(voiceClickListener);
  }
  
  public void requestCode(String mobile, final int type) {
    // lastMobile is set before the request returns, so even a failed request makes onMobileChanged
    // treat this number as unchanged.
    this.lastMobile = mobile;
    apiClient.sendRandomCode(mobile, type, new ResultListener() {
      @Override
      public void onSuccess(JsonObject response) {
        onCodeRequested(type);
      }
      
      @Override
      public void onFailure(JsonObject response) {
      }
    });
  }
  
  private void onCodeRequested(int type) {
    codeInput.requestFocus();
    // Type 0 is the SMS path; any other value, such as the 1 sent by the voice link, takes the
    // voice branch.
    if (type == 0) {
      AppSettings.uiManager.showToast(activity.getString(R.string.main_get_code_success));
      codeTimer.start();
      // Set after the timer starts so onMobileChanged stops touching the send button for the rest
      // of the countdown.
      codeSending = true;
    } else {
      voiceTimer.start();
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
      public void onFailure(JsonObject response) {
      }
    });
  }
  
  private void onLoginSuccess(JsonObject response) {
    JsonObject data = response.getJsonObject("data");
    // An empty data object saves nothing and keeps the screen open.
    if (!ObjectUtils.isEmpty(data)) {
      String shopIid = data.getString("shop_iid");
      AppSettings.setShopIid(shopIid);
      AppSettings.putString("shop_iid", shopIid);
      AppSettings.putInt("user_iid", data.getInt("user_iid"));
      AppSettings.setUserToken(data.getString("user_token"));
      // The user is cached only after all AppSettings values are written, then the screen closes.
      UserCache.saveUser(data);
      activity.finish();
    }
  }
  
  /**
   * Null checks allow this to run whatever state the presenter is in; codeSending is left as it
   * is.
   */
  public void cancelTimers() {
    if (codeTimer != null) {
      codeTimer.cancel();
    }
    if (voiceTimer != null) {
      voiceTimer.cancel();
    }
  }
  
  private View.OnClickListener voiceClickListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      // The trimmed field text is sent as is, with no emptiness check here.
      String mobile = mobileInput.getText().toString().trim();
      requestCode(mobile, 1);
    }
  };
  
  public void onMobileChanged(String mobile) {
    // The code buttons are left alone while an SMS countdown runs. A different non-empty number
    // cancels the countdown and re-enables sending. An empty number disables sending and hides
    // the voice option. The login button always follows the mobile and the code.
    if (!codeSending) {
      if (!ObjectUtils.isEmpty(mobile)) {
        // Re-enabling happens only for a number different from the last request; retyping the same
        // number leaves the buttons as they are.
        if (!lastMobile.equals(mobile)) {
          if (!ObjectUtils.isEmpty(codeTimer)) {
            codeTimer.cancel();
            getCodeText.setText(activity.getString(R.string.main_login_send_code));
          }
          getCodeLayout.setEnabled(true);
          getCodeText.setEnabled(true);
          getCodeLayout.setBackgroundResource(R.drawable.selected_green1_corners15);
        }
        voiceCodeText.setVisibility(View.VISIBLE);
      } else {
        getCodeLayout.setEnabled(false);
        getCodeText.setEnabled(false);
        getCodeLayout.setBackgroundResource(R.drawable.normal_gray_corners15);
        voiceCodeText.setVisibility(View.INVISIBLE);
      }
    }
    updateLoginButton();
  }
  
  public void onCodeChanged(String code) {
    updateLoginButton();
  }
  
  public void openPasswordLogin() {
    Intent intent = new Intent(activity, LoginByPwdActivity.class);
    intent.putExtra("type", 1);
    activity.startActivity(intent);
  }
  
  private void updateLoginButton() {
    String mobile = mobileInput.getText().toString().trim();
    String code = codeInput.getText().toString().trim();
    // Exactly 4 trimmed characters are needed: "1234" with a mobile enables login, while "123" or
    // "12345" disables it.
    if (code.length() == 4 && !ObjectUtils.isEmpty(mobile)) {
      loginButton.setEnabled(true);
    } else {
      loginButton.setEnabled(false);
    }
  }
  
  class SendCodeTimer extends CountDownTimer {
    
    public SendCodeTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }
    
    @Override
    public void onFinish() {
      // After the countdown the send button is re-enabled only if a mobile number is present, but
      // its label is always reset.
      String phone = mobileInput.getText().toString().trim();
      if (!ObjectUtils.isEmpty(phone)) {
        getCodeText.setEnabled(true);
        getCodeLayout.setBackgroundResource(R.drawable.selected_green1_corners15);
      }
      codeSending = false;
      getCodeText.setText(activity.getString(R.string.main_login_send_code));
    }
    
    @Override
    public void onTick(long millisUntilFinished) {
      getCodeText.setEnabled(false);
      // Integer division drops the fraction, e.g. 59,400 ms left shows "59" followed by the resend
      // text.
      getCodeText.setText(millisUntilFinished / 1000 + activity.getString(R.string.main_login_resend));
      getCodeLayout.setBackgroundResource(R.drawable.normal_gray_corners15);
    }
  }
  
  private class VoiceCodeTimer extends CountDownTimer {
    
    public VoiceCodeTimer(long millisInFuture, long countDownInterval) {
      super(millisInFuture, countDownInterval);
    }
    
    @Override
    public void onFinish() {
      // After 10 seconds the voice link becomes clickable again with the "send again" text.
      voiceCodeText.setEnabled(true);
      voiceCodeText.setText(activity.getString(R.string.send_voice_code_again));
    }
    
    @Override
    public void onTick(long millisUntilFinished) {
    }
  }
  
}
