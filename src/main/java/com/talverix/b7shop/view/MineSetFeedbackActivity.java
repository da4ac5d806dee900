/*
 * Feedback form: typed text passes an emoji filter and a 120-character limit, then
 * removeSpecialChars in the watcher. Every change is reported to FeedbackPresenter. Send runs the
 * text through ObjectUtils.convertString and submits it. Back hides the keyboard before it
 * finishes.
 */
package com.talverix.b7shop.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.FeedbackPresenter;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.EmojiInputFilter;

public class MineSetFeedbackActivity extends BaseActivity {


    private FeedbackPresenter presenter;
    private RelativeLayout backLayout;
    private TextView numberText;
    private EditText feedbackEdit;
    private Button sendButton;

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            //隐藏输入键盘
            InputMethodManager inputMethodManager = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Uses the window token of the focused view to close the keyboard before the screen
            // goes away.
            inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            finish();
        }
    };

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            String content = feedbackEdit.getText().toString();
            ObjectUtils utils = new ObjectUtils();
            // The conversion happens only at send time; the presenter's onInputChanged sees the
            // text before conversion.
            content = utils.convertString(content);
            presenter.submitFeedback(content);
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            /*
             * onTextChanged方法在EditText的text值改变时调用，
             * 过滤后的值与原值不同时重新设值，
             * 设置EditText光标位置，使用text的长度值
             */

            String source = feedbackEdit.getText().toString();

            String filtered = AppUtils.removeSpecialChars(source);

            if (!source.equals(filtered)) {
                feedbackEdit.setText(filtered);
                feedbackEdit.setSelection(filtered.length());

            }
            // When characters are removed, the setText call above re-enters this method, so the
            // presenter gets the same filtered text twice: once from the nested pass and once
            // here.
            presenter.onInputChanged(filtered);
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_set_feedback);
        initPresenter();
        initViews();
    }

    private void initPresenter() {
        presenter = new FeedbackPresenter(this);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setTextSize(AppSettings.textSize18);

        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        numberText = (TextView) findViewById(R.id.tv_number);
        feedbackEdit = (EditText) findViewById(R.id.et_feedback);
        sendButton = (Button) findViewById(R.id.btn_send);

        feedbackEdit.setTextSize(AppSettings.textSize14);
        numberText.setTextSize(AppSettings.textSize15);
        sendButton.setTextSize(AppSettings.textSize16);
        // The counter starts at "0" followed by the resource suffix, matching the empty field.
        numberText.setText("0" + getString(R.string.main_set_feedback_number));

        sendButton.setOnClickListener(sendClickListener);
        backLayout.setOnClickListener(backClickListener);
        feedbackEdit.addTextChangedListener(textWatcher);
        EmojiInputFilter filter = new EmojiInputFilter();
        // setFilters replaces any existing filters. Emoji are dropped first, then input beyond 120
        // characters is cut off.
        feedbackEdit.setFilters(new InputFilter[]{filter, new InputFilter.LengthFilter(120)});
    }
}
