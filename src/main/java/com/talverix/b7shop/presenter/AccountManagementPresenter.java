/*
 * Manages the stored accounts: showAccount fills the adapter from UserCache, logout drops the
 * token and returns to the login screen, and switching moves to another account. A switch first
 * clears the server session; on success it copies the current shop id, token and user id into
 * fields, writes the new account's values to AppSettings, then calls applyAccount. applyAccount
 * fetches the new shop's info and closes the settings screens on success. On failure it writes the
 * copied values back. applyAccount restores only what an earlier switchAccount copied; before that
 * the fields hold null and 0.
 */
package com.talverix.b7shop.presenter;

import android.content.Intent;
import android.util.Log;

import com.talverix.b7core.AppConfig;
import com.talverix.b7core.json.JsonArray;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.utils.UserCache;
import com.talverix.b7shop.view.AccountManagementActivity;
import com.talverix.b7shop.view.LoginActivity;
import com.talverix.b7shop.view.MainActivity;
import com.talverix.b7shop.view.MineSetActivity;

/**
 * 账号管理的业务逻辑
 *
 */
public class AccountManagementPresenter extends BasePresenter {
  private AccountManagementActivity activity;
  /**
   * Previous account values: switchAccount fills them before overwriting AppSettings, and
   * applyAccount's failure branch reads them back.
   */
  private String shopIid;
  private String userToken;
  private int userIid;
  
  public AccountManagementPresenter(AccountManagementActivity activity) {
    this.activity = activity;
  }
  
  /**
   * Replaces the adapter's accounts with the whole cached user array on each call.
   */
  public void showAccount() {
    JsonArray users = UserCache.loadUsers();
    activity.getAdapter().setAccounts(users);
  }
  
  /**
   * Asks the server to end the session and ignores both outcomes, so local state stays as it is.
   */
  public void clearSession() {
    apiClient.clearSession(new ResultListener() {
      @Override
      public void onSuccess(JsonObject response) {
      }
      
      @Override
      public void onFailure(JsonObject response) {
      }
    });
  }
  
  // 退出操作
  public void logout() {
    // The token is cleared before the login screen opens, so no later request from these screens
    // carries it.
    AppConfig.setUserToken(null);
    activity.startActivity(new Intent().setClass(activity, LoginActivity.class));
    // MineSetActivity and MainActivity are finished through their static instances, and only when
    // those are non-null; this screen finishes last.
    if (MineSetActivity.instance != null) {
      MineSetActivity.instance.finish();
    }
    if (MainActivity.instance != null) {
      MainActivity.instance.finish();
    }
    activity.finish();
  }
  
  public void switchAccount(final JsonObject response) {
    // Account values change only after the old session is cleared; if clearing fails, nothing is
    // copied or written.
    this.apiClient.clearSession(new ResultListener() {
      @Override
      public void onSuccess(JsonObject result) {
        // 先保存当前账号信息，切换失败时用于恢复
        shopIid = AppSettings.getShopIid();
        // shopIid comes from AppSettings.getShopIid(), not the shop_iid preference; the failure
        // branch of applyAccount writes it back to both.
        userToken = AppSettings.getUserToken();
        // A missing user_iid preference reads as 0, and a failed switch writes that 0 back.
        userIid = AppSettings.getInt("user_iid", 0);
        // The new shop id goes to both AppSettings.setShopIid() and the shop_iid preference, as the
        // login flow does.
        String shop_iid = response.getString("shop_iid");
        AppSettings.setShopIid(shop_iid);
        AppSettings.putString("shop_iid", shop_iid);
        AppSettings.putInt("user_iid", response.getInt("user_iid"));
        AppSettings.setUserToken(response.getString("user_token"));
        applyAccount(response);
      }
      @Override
      public void onFailure(JsonObject result) {
      }
    });
  }
  
  public void applyAccount(JsonObject response) {
    // uid holds the shop_iid value, which is the id the shop-info request is made with.
    final String uid = response.getString("shop_iid");
    Log.v("hahaha", uid);
    String utoken = response.getString("user_token");
    // Sets the same token that switchAccount already wrote, so a direct caller of applyAccount
    // still gets it stored before the request.
    AppSettings.setUserToken(utoken);
    apiClient.getShopInfoById(uid, new ResultListener() {
      @Override
      public void onSuccess(JsonObject response) {
        if (MineSetActivity.instance != null) {
          MineSetActivity.instance.finish();
        }
        activity.finish();
      }
      
      @Override
      public void onFailure(JsonObject response) {
        // On failure AppSettings.enabled is set to false and the four previous values are
        // restored. The screen stays open.
        AppSettings.enabled = false;
        AppSettings.setShopIid(shopIid);
        AppSettings.putString("shop_iid", shopIid);
        AppSettings.putInt("user_iid", userIid);
        AppSettings.setUserToken(userToken);
      }
    });
  }
  
  /**
   * Selecting an account always runs the full switch, including the session clear.
   */
  public void onAccountSelected(JsonObject response) {
    switchAccount(response);
  }
  
}
