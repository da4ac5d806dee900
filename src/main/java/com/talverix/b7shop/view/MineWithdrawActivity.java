/*
 * Runs a withdrawal screen where the user types an amount. onCreate creates a WithdrawPresenter,
 * wires the views and then asks the presenter for the balance. After that, control comes only from
 * listeners. Every edit of the amount goes to presenter.checkAmount, the "all" label asks the
 * presenter to fill the full amount, and the withdraw button asks it for a confirmation dialog.
 * The withdraw button starts disabled and the message line starts gray. The back area hides the
 * soft keyboard before finishing.
 */
package com.talverix.b7shop.view;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.WithdrawPresenter;
import com.talverix.b7shop.utils.AppSettings;

import java.util.Timer;
import java.util.TimerTask;

public class MineWithdrawActivity extends BaseActivity {
    private RelativeLayout backLayout;
    private EditText  moneyInput;
    private TextView  messageView;
    private TextView  allView;
    private Button    withdrawButton;
    private WithdrawPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_withdraw);

        // Created before initViews because loadData calls it and every listener installed there
        // forwards to it.
        initPresenter();
        initViews();
        loadData();
    }

    private void initPresenter() {
        presenter = new WithdrawPresenter(this);
    }

    private void initViews() {
        ((TextView) findViewById(R.id.tv_title)).setTextSize(AppSettings.textSize18);
        ((TextView) findViewById(R.id.tv_sub_title)).setTextSize(AppSettings.textSize14);
        ((TextView) findViewById(R.id.tv_flag)).setTextSize(AppSettings.textSize18);

        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        moneyInput = (EditText) findViewById(R.id.et_money);
        messageView = (TextView) findViewById(R.id.tv_message);
        allView = (TextView) findViewById(R.id.tv_all);
        withdrawButton = (Button) findViewById(R.id.btn_withdraw);

        moneyInput.setTextSize(AppSettings.textSize36);
        messageView.setTextSize(AppSettings.textSize16);
        allView.setTextSize(AppSettings.textSize16);

        // Nothing in this class turns the button back on.
        withdrawButton.setEnabled(false);
        messageView.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_gray4));
        // The message is the two string resources joined with no separator.
        messageView.setText(getString(R.string.main_msg) + getString(R.string.main_yuan));

        withdrawButton.setOnClickListener(withdrawClickListener);
        backLayout.setOnClickListener(backClickListener);
        allView.setOnClickListener(allClickListener);
        // From here on, each keystroke, paste or deletion in the field reaches moneyWatcher.
        moneyInput.addTextChangedListener(moneyWatcher);
        moneyInput.setFocusable(true);

        // Open the keyboard shortly after the layout is shown
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs once, 100 ms after scheduling; the Timer is then cancelled, so its thread
                // ends.
                InputMethodManager inputManager = (InputMethodManager) moneyInput.getContext()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(moneyInput, 0);
                timer.cancel();
            }
        }, 100);
    }

    private void loadData() {
        presenter.loadBalance();
    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Hides the keyboard opened in initViews, using the input field's window token, before
            // the screen closes.
            InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(moneyInput.getWindowToken(), 0);

            finish();
        }
    };

    private View.OnClickListener allClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.fillAllAmount();
        }
    };

    private View.OnClickListener withdrawClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            presenter.showConfirmDialog();
        }
    };

    /**
     * Only onTextChanged does work; the other two callbacks are left empty.
     */
    private TextWatcher moneyWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            // The text is trimmed first, so a field holding only spaces reaches checkAmount as the
            // empty string, the same as a cleared field.
            presenter.checkAmount(charSequence.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };
}
