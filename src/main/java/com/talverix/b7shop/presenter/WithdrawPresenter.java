/*
 * Runs the withdrawal screen. loadBalance fetches the withdrawable amount into balance,
 * checkAmount checks each edit of the amount field against it, and the confirm dialog leads to
 * submitting withdrawAmount. checkAmount rewrites the input in place: at most two decimals, a zero
 * before a lone point, and no zero leading other digits. It then sets the button, the fill-all
 * link and the message line to match. After a successful withdrawal the local balance is reduced,
 * the form is cleared and the balance is fetched again.
 */
package com.talverix.b7shop.presenter;

import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7core.Money;
import com.talverix.b7core.ObjectUtils;
import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.MineWithdrawActivity;
import com.talverix.b7shop.view.ui.InputDialog;

public class WithdrawPresenter extends BasePresenter {

    private MineWithdrawActivity activity;

    private EditText moneyInput;
    private TextView messageText;
    private Button withdrawButton;
    private TextView allButton;
    /**
     * balance is null until the first successful loadBalance. withdrawAmount holds the last amount
     * parsed in checkAmount, and it is the value submitWithdraw sends.
     */
    private Money balance, withdrawAmount;

    public WithdrawPresenter(MineWithdrawActivity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        loadingDialog = activity.getLoadingDialog();

        moneyInput = (EditText) activity.findViewById(R.id.et_money);
        messageText = (TextView) activity.findViewById(R.id.tv_message);
        withdrawButton = (Button) activity.findViewById(R.id.btn_withdraw);
        allButton = (TextView) activity.findViewById(R.id.tv_all);
    }

    public void loadBalance() {
        apiClient.getDrawMoney(new ResultListener() {
            @Override
            public void onSuccess(JsonObject data) {
                onBalanceResult(data);
            }

            @Override
            public void onFailure(JsonObject data) {
                onBalanceError();
            }
        });
    }

    private void onBalanceResult(JsonObject data) {
        dismissLoading();
        balance = data.getMoney("draw_money");
        if (ObjectUtils.isEmpty(balance)) {
            // A missing draw_money is replaced by a new Money object, so later comparisons have a
            // value to work with.
            balance = new Money();
        }
        messageText.setTextColor(ContextCompat.getColor(activity, R.color.color_importance3));
        messageText.setText(activity.getString(R.string.main_msg) + balance + activity.getString(R.string.main_yuan));
    }

    private void onBalanceError() {
        dismissLoading();
    }

    /**
     * 点击全部的时候显示
     */
    public void fillAllAmount() {
        // Does nothing until the balance is loaded. A zero or negative balance shows a toast
        // instead of filling the field.
        if (!ObjectUtils.isEmpty(balance)) {
            if (balance.isGreaterThan(0)) {
                moneyInput.setText(balance + "");
                moneyInput.setSelection(moneyInput.getText().length());
                withdrawButton.setEnabled(true);
                withdrawButton.setBackgroundResource(R.drawable.btn_bg_corners2);
            } else {
                AppSettings.uiManager.showToast(activity.getString(R.string.main_draw_failure1));
            }
        }
    }

    /**
     * 监听输入框的变化
     */
    public void checkAmount(String amount) {
        //内容为空时
        if (ObjectUtils.isEmpty(amount)) {
            // For empty input, the button is disabled and the field gets a fixed 48dp height.
            // Non-empty input uses wrap-content height instead; both keep the 56dp left margin.
            withdrawButton.setEnabled(false);
            withdrawButton.setBackgroundResource(R.drawable.normal_gray1_corners2);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    new ObjectUtils().dp2px(activity, 48.0F));
            lp.setMargins(new ObjectUtils().dp2px(activity, 56.0F), 0, 0, 0);
            moneyInput.setLayoutParams(lp);
            moneyInput.setFocusable(true);
        } else {
            RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp2.setMargins(new ObjectUtils().dp2px(activity, 56.0F), 0, 0, 0);
            moneyInput.setLayoutParams(lp2);

            if (amount.contains(".")) {
                // Keeps at most two digits after the point. For example, "12.345" has three, so it
                // is cut to "12.34" and the cursor is moved to its end.
                if (amount.length() - 1 - amount.indexOf(".") > 2) {
                    amount = (String) amount.subSequence(0, amount.indexOf(".") + 3);
                    moneyInput.setText(amount);
                    moneyInput.setSelection(amount.length());
                }
            }
            // A lone "." is turned into "0." with the cursor placed after the point.
            if (amount.equals(".")) {
                amount = "0" + amount;
                moneyInput.setText(amount);
                moneyInput.setSelection(2);
            }
            // A leading zero followed by anything but a point collapses the field to "0", so "05"
            // becomes "0". The local amount is unchanged, so no further check runs on this call.
            if (amount.startsWith("0") && amount.length() > 1 && !amount.substring(1, 2).equals(".")) {
                moneyInput.setText(amount.subSequence(0, 1));
                moneyInput.setSelection(1);
            } else {
                //当输入值得点字节超过一个的时候
                if (AppUtils.countOccurrences(amount, ".") > 1) {
                    allButton.setVisibility(View.INVISIBLE);
                    withdrawButton.setEnabled(false);
                    messageText.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.color_common5));
                    messageText.setText(activity.getString(R.string.main_input_price_err));
                    withdrawButton.setBackgroundResource(R.drawable.normal_gray1_corners2);
                } else {
                    withdrawAmount = new Money(amount);
                    // Over the balance shows the error message and disables the button. Above zero
                    // and within the balance shows the normal message and enables it. An amount of
                    // exactly zero, such as "0.", matches neither branch and leaves the previous
                    // state as it was.
                    if (withdrawAmount.isGreaterThan(balance)) {
                        allButton.setVisibility(View.INVISIBLE);
                        withdrawButton.setEnabled(false);
                        messageText.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.color_common5));
                        messageText.setText(activity.getString(R.string.main_withdraw_err));
                        withdrawButton.setBackgroundResource(R.drawable.normal_gray1_corners2);
                    } else if (withdrawAmount.isGreaterThan(0)) {
                        allButton.setVisibility(View.VISIBLE);
                        withdrawButton.setEnabled(true);
                        messageText.setTextColor(ContextCompat.getColor(activity.getApplicationContext(), R.color.color_importance3));
                        messageText.setText(activity.getString(R.string.main_msg) + balance + activity.getString(R.string.main_yuan));
                        withdrawButton.setBackgroundResource(R.drawable.btn_bg_corners2);
                    }
                }
            }
        }
    }

    public void showConfirmDialog() {
        final InputDialog dialog = new InputDialog(activity);
        dialog.setMessage(activity.getString(R.string.main_get_cash));
        dialog.setConfirmButton(activity.getString(R.string.main_enter), new InputDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                // The request is sent before the dialog closes, and its result arrives later
                // through the listener.
                submitWithdraw();
                dialog.dismiss();
            }
        });
        dialog.setCancelButton(activity.getString(R.string.main_cancel), new InputDialog.OnCancelListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void submitWithdraw() {
        // The amount is sent as the Money's string form. The failure callback is empty, so a
        // failed request shows nothing.
        apiClient.addDraw(String.valueOf(withdrawAmount), new ResultListener() {
            @Override
            public void onSuccess(JsonObject data) {
                onWithdrawSuccess();
            }

            @Override
            public void onFailure(JsonObject data) {
            }
        });
    }

    private void onWithdrawSuccess() {
        AppSettings.uiManager.showToast(activity.getString(R.string.main_draw_success));
        // The local subtraction updates balance right away, and the loadBalance at the end then
        // replaces it with the server's value.
        balance = balance.subtract(withdrawAmount);
        moneyInput.setText("");
        moneyInput.setSelection(moneyInput.getText().length());
        withdrawButton.setEnabled(false);
        withdrawButton.setBackgroundResource(R.drawable.btn_bg_gray_corners3);
        loadBalance();
    }

    private void dismissLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }
}
