/*
 * Binds the feedback screen's text field, character counter and send button. Each text change
 * updates the counter and the button state. Once the server accepts a submission, the form is
 * reset, the keyboard hidden, a toast shown and the screen closed. The views are looked up once in
 * the constructor, so the activity's layout must already be set when the presenter is built.
 */
package com.talverix.b7shop.presenter;

import android.app.Activity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.talverix.b7core.json.JsonObject;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.ResultListener;
import com.talverix.b7shop.view.MineSetFeedbackActivity;

public class FeedbackPresenter extends BasePresenter {

    private MineSetFeedbackActivity activity;

    private EditText feedbackInput;
    private TextView countText;
    private Button sendButton;

    public FeedbackPresenter(MineSetFeedbackActivity activity) {
        this.activity = activity;
        initViews();
    }

    private void initViews() {
        countText = (TextView) activity.findViewById(R.id.tv_number);
        feedbackInput = (EditText) activity.findViewById(R.id.et_feedback);
        sendButton = (Button) activity.findViewById(R.id.btn_send);
    }

    /**
     * The text is sent exactly as given, with no length or blank check here. The failure callback
     * does nothing, so on error the form keeps its text and the screen stays open.
     */
    public void submitFeedback(String info) {
        apiClient.addFeedback(info, new ResultListener() {
            @Override
            public void onSuccess(JsonObject data) {
                onFeedbackSuccess();
            }

            @Override
            public void onFailure(JsonObject data) {
            }
        });
    }

    private void onFeedbackSuccess() {
        feedbackInput.setText("");
        // The counter text is the count followed by the localized suffix, the same format
        // onInputChanged writes, so a cleared form reads "0" plus the suffix.
        countText.setText("0" + activity.getString(R.string.main_set_feedback_number));
        InputMethodManager imm = (InputMethodManager) activity.getApplicationContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // The keyboard is hidden through the window token of whichever view currently holds focus
        // in the activity.
        imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        AppSettings.uiManager.showToast(activity.getString(R.string.main_set_feedback_ans));
        activity.finish();
    }

    //input框中  内容更改之前都禁用提交按钮
    public void onInputChanged(String s) {
        // The button is disabled first and re-enabled only for non-empty text. For example, "abc"
        // shows 3 plus the suffix and enables the button, while an empty string leaves it disabled
        // with the grey background.
        sendButton.setEnabled(false);
        int length = s.length();
        countText.setText(length + activity.getString(R.string.main_set_feedback_number));
        if (s.length() > 0) {
            sendButton.setEnabled(true);
            sendButton.setBackgroundResource(R.drawable.btn_bg_corners2);
        } else {
            sendButton.setBackgroundResource(R.drawable.normal_gray1_corners2);
        }
    }
}
