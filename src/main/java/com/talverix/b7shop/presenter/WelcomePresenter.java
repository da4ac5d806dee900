/*
 * Runs the start-up check. The constructor registers a session listener that finishes this screen
 * when a session event completes. checkSession asks for shop info. On success it stores
 * data.user.user_iid and picks the next screen: login when no token is stored, otherwise main
 * after restoring the shop id. The welcome screen finishes on every successful path; a failed
 * request leaves it open.
 */
package com.talverix.b7shop.presenter;

import android.content.Intent;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.utils.SimpleCallback;
import com.talverix.b7shop.view.LoginActivity;
import com.talverix.b7shop.view.MainActivity;
import com.talverix.b7shop.view.WelcomeActivity;

/**
 * 引导页的业务逻辑
 *
 */
public class WelcomePresenter extends BasePresenter {
  
  private WelcomeActivity activity;
  
  public WelcomePresenter(WelcomeActivity activity) {
    this.activity = activity;
    
    // The listener checks activity for null before finishing it.
    apiClient.setSessionListener(new SimpleCallback() {
      @Override
      public void onComplete() {
        if (WelcomePresenter.this.activity != null) {
          WelcomePresenter.this.activity.finish();
        }
      }
    });
  }
  
  public void checkSession() {
    apiClient.getShopInfo(new ResultListener() {
      @Override
      public void onSuccess(JsonObject response) {
        saveUserIid(response);
      }
      
      @Override
      public void onFailure(JsonObject response) {
      }
    });
  }
  
  private void saveUserIid(JsonObject response) {
    // Reads data, then user, then user_iid; the success path assumes all three are present.
    int userIid = response.getJsonObject("data").getJsonObject("user").getInt("user_iid");
    AppSettings.putInt("user_iid", userIid);
    navigateNext();
  }
  
  private void navigateNext() {
    if (ObjectUtils.isEmpty(AppSettings.getUserToken())) {
      activity.startActivity(new Intent().setClass(activity, LoginActivity.class));
    } else {
      // The shop id is restored from the shop_iid preference, defaulting to "", before the main
      // screen opens.
      AppSettings.setShopIid(AppSettings.getString("shop_iid", ""));
      activity.startActivity(new Intent().setClass(activity, MainActivity.class));
    }
    activity.finish();
  }
  
}
