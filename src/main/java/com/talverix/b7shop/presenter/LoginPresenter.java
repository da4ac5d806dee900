/*
 * Handles password login. It keeps the clear icons and the login button in step with the account
 * and password inputs, and sends the trimmed credentials through apiClient. When the response
 * carries user data, it stores the shop key, user key and token in AppSettings and caches the user
 * object. It then closes the login screens and opens either the main screen or account management,
 * depending on the activity's type.
 */
package com.talverix.b7shop.presenter;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.utils.UserCache;
import com.talverix.b7shop.view.AccountManagementActivity;
import com.talverix.b7shop.view.LoginActivity;
import com.talverix.b7shop.view.LoginByPwdActivity;
import com.talverix.b7shop.view.MainActivity;

/**
 * 登录业务处理类
 */
public class LoginPresenter extends BasePresenter {

    private LoginByPwdActivity activity;

    private EditText accountInput;
    private EditText pwdInput;
    private ImageView clearAccountButton;
    private ImageView clearPwdButton;
    private Button loginButton;

    public LoginPresenter(LoginByPwdActivity activity) {
        this.activity = activity;

        // The views are bound in the constructor, so the activity's content view must be set
        // first.
        initViews();
    }

    /**
     * 绑定视图组件
     */
    private void initViews() {
        this.accountInput = (EditText) this.activity.findViewById(R.id.et_account);
        this.pwdInput = (EditText) this.activity.findViewById(R.id.et_pwd);
        this.clearAccountButton = (ImageView) this.activity.findViewById(R.id.iv_delete_account);
        this.clearPwdButton = (ImageView) this.activity.findViewById(R.id.iv_delete_pwd);
        this.loginButton = (Button) this.activity.findViewById(R.id.btn_login);
    }

    /**
     * 输入的账号改变
     */
    public void onAccountChanged(String text) {
        // The clear icon looks at the raw text while the login button uses trimmed text. An
        // account of only spaces therefore shows the clear icon but leaves login disabled.
        if (ObjectUtils.isEmpty(text)) {
            this.clearAccountButton.setVisibility(View.INVISIBLE);
        } else {
            this.clearAccountButton.setVisibility(View.VISIBLE);
        }

        this.updateLoginButton();
    }

    /**
     * 输入的密码改变
     */
    public void onPwdChanged(String text) {
        if (ObjectUtils.isEmpty(text)) {
            this.clearPwdButton.setVisibility(View.INVISIBLE);
        } else {
            this.clearPwdButton.setVisibility(View.VISIBLE);
        }

        this.updateLoginButton();
    }

    /**
     * 更新登录按钮的状态
     */
    private void updateLoginButton() {
        //读取用户名和密码
        String account = this.accountInput.getText().toString().trim();
        String pwd = this.pwdInput.getText().toString().trim();

        //检验合法性
        if (!ObjectUtils.isEmpty(account) && !ObjectUtils.isEmpty(pwd)) {
            this.loginButton.setEnabled(true);
        } else {
            this.loginButton.setEnabled(false);
        }
    }

    /**
     * 登录
     */
    public void login() {
        //读取用户名和密码
        String account = this.accountInput.getText().toString().trim();
        // These are the same trimmed values that enabled the button, so surrounding spaces are
        // never sent.
        String pwd = this.pwdInput.getText().toString().trim();

        //登录
        this.apiClient.loginByPwd(account, pwd, new ResultListener() {
            @Override
            public void onSuccess(JsonObject response) {
                onLoginSuccess(response);
            }

            @Override
            public void onFailure(JsonObject response) {

            }
        });
    }

    /**
     * 登录成功
     */
    private void onLoginSuccess(JsonObject response) {
        //登录用户信息
        JsonObject userObject = response.getJsonObject("data");

        //如果不为空，表示登录成功
        if (!ObjectUtils.isEmpty(userObject)) {
            //登录成功的账号所属的店铺主键
            String shopIid = userObject.getString("shop_iid");
            //更新默认店铺信息
            AppSettings.setShopIid(shopIid);
            //保存店铺主键
            AppSettings.putString("shop_iid", shopIid);
            //登录成功的用户主键
            AppSettings.putInt("user_iid", userObject.getInt("user_iid"));
            // The token and the user key are stored before any screen changes, so the next screen
            // can already read them.
            AppSettings.setUserToken(userObject.getString("user_token"));
            //登录成功的账号对象存入缓存
            UserCache.saveUser(userObject);

            //关闭登录界面
            if (LoginActivity.instance != null) {
                // LoginActivity.instance is a static reference to the login entry screen, and it
                // is finished here along with this screen.
                LoginActivity.instance.finish();
            }

            //跳转到首页或账号管理页
            if (this.activity.type == 0) {
                Intent intent = new Intent(this.activity, MainActivity.class);
                this.activity.startActivity(intent);
            } else {
                Intent intent = new Intent();
                intent.setClass(this.activity, AccountManagementActivity.class);
                this.activity.startActivity(intent);
            }
            this.activity.finish();
        }
    }
}
