/*
 * Drives the change-password screen. It binds the three password inputs and the submit button
 * once, at construction. As the user types, it enables or disables the button. On submit it sends
 * the old and new password through the inherited apiClient. The activity feeds text changes into
 * onInputChanged and button presses into submit. A successful change shows a toast and closes the
 * activity.
 */
package com.talverix.b7shop.presenter;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.LoginChangePwdActivity;

/**
 * 修改密码业务处理类
 */
public class ChangePwdPresenter extends BasePresenter {

    private LoginChangePwdActivity activity;

    private EditText oldPwdInput;
    private EditText newPwdInput;
    private EditText confirmPwdInput;
    private Button submitButton;

    public ChangePwdPresenter(LoginChangePwdActivity activity) {
        this.activity = activity;

        // The views are looked up here in the constructor, so the activity must already have its
        // content view set; otherwise findViewById returns null and the later getText and
        // setEnabled calls fail.
        initViews();
    }

    /**
     * 绑定视图组件
     */
    private void initViews() {
        this.oldPwdInput = (EditText) this.activity.findViewById(R.id.et_old_pwd);
        this.newPwdInput = (EditText) this.activity.findViewById(R.id.et_new_pwd);
        this.confirmPwdInput = (EditText) this.activity.findViewById(R.id.et_new_pwd_affirm);
        this.submitButton = (Button) this.activity.findViewById(R.id.btn_sure);
    }

    /**
     * 输入的密码改变
     */
    public void onInputChanged(String text, ImageView deleteButton) {
        // The delete icon passed in belongs to whichever input changed, and only it is toggled;
        // the button state below is recomputed from all three fields every time.
        if (ObjectUtils.isEmpty(text)) {
            deleteButton.setVisibility(View.INVISIBLE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        String oldPwd = this.oldPwdInput.getText().toString().trim();
        String newPwd = this.newPwdInput.getText().toString().trim();
        String confirmPwd = this.confirmPwdInput.getText().toString().trim();

        // The old password only has to be non-empty, but each new password needs at least 6
        // characters after trimming: "12345" keeps the button disabled and "123456" enables it.
        // Whether the two new passwords match is checked only in submit.
        if (!ObjectUtils.isEmpty(oldPwd) && newPwd.length() > 5 && confirmPwd.length() > 5) {
            this.submitButton.setEnabled(true);
        } else {
            this.submitButton.setEnabled(false);
        }
    }

    /**
     * 提交修改密码
     */
    public void submit() {
        String oldPwd = this.oldPwdInput.getText().toString().trim();
        String newPwd = this.newPwdInput.getText().toString().trim();
        String confirmPwd = this.confirmPwdInput.getText().toString().trim();

        // A mismatch is caught locally and no request is sent; because both values are trimmed,
        // "abc123 " and "abc123" count as equal.
        if (newPwd.equals(confirmPwd)) {
            this.apiClient.changePwd(oldPwd, newPwd, new ResultListener() {
                @Override
                public void onSuccess(JsonObject response) {
                    Toast.makeText(activity, activity.getString(R.string.change_shop_success), Toast.LENGTH_LONG).show();
                    activity.finish();
                }

                @Override
                public void onFailure(JsonObject response) {

                }
            });
        } else {
            Toast.makeText(activity, activity.getString(R.string.new_paw_different), Toast.LENGTH_LONG).show();
        }
    }
}
