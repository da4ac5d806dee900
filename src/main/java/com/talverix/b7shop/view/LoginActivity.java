/*
 * Runs a login by phone number and SMS code, and manages the READ_SMS runtime permission around
 * it. Edits to the two fields reach LoginPresenter2 trimmed, on every keystroke. Clicks ask the
 * presenter to send a code, log in or open password login. The permission state is kept in the
 * "sms_state" preference. Request code 2 is shared by the permission dialog and the app settings
 * screen, so both results lead back to checkSmsPermission or to the rationale dialog.
 * initPresenter must run before initViews, because initViews ends with a permission check that
 * uses permissionChecker.
 */
package com.talverix.b7shop.view;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.talverix.b7core.ObjectUtils;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.LoginPresenter2;
import com.talverix.b7shop.utils.AppConstants;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.utils.PermissionChecker;

/**
 * Login screen using a phone number and an SMS code. The static instance points at the most
 * recently created screen. It is set in onCreate and cleared when that screen is destroyed.
 */
public class LoginActivity extends BaseActivity {
    public static LoginActivity instance;

    /**
     * Counts permission requests made by this screen instance. It goes back to 0 once the
     * permission is present, and reaching 3 stops further requests.
     */
    private int smsRetryCount = 0;
    private EditText etMobile;
    private ImageView ivDeleteMobile;
    private TextView tvGetCode;
    private EditText etCode;
    private ImageView ivDeleteCode;
    private Button btnLogin;
    private TextView tvJump;
    private PermissionChecker permissionChecker;

    private LoginPresenter2 presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Set before the presenter and views are built, so it is in place during the first
        // permission check.
        instance=this;

        initPresenter();
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only while it still points at this screen, so a newer screen created before this
        // one is destroyed keeps its reference.
        if (instance == this) {
            instance = null;
        }
        presenter.release();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 2 is the value showPermissionDialog(2) passes to openAppSettings. Checking again
        // after returning picks up a grant made in settings.
        switch (requestCode) {
            // returning from the app settings screen opened for the SMS permission
            case 2:
                checkSmsPermission();
                break;

            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case 2:
                // On denial, shouldShowRequestPermissionRationale returns false when the user has
                // asked not to be asked again, so the preference is turned off. Otherwise a dialog
                // points to the settings screen.
                if (AppUtils.isAllValid(grantResults)) {
                    AppSettings.setBooleanPref("sms_state", true);
                } else {
                    boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_SMS);
                    if (!showRationale) {
                        AppSettings.setBooleanPref("sms_state", false);
                    } else {
                        showPermissionDialog(2);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Trace: with count 0 and the preference true it requests and the count becomes 1. After three
     * requests the next call sets the preference to false without asking. With the preference
     * false and the count under 3, neither branch runs and nothing happens.
     */
    private void checkSmsPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//runtime permissions on android 6.0 and above
            if (permissionChecker.hasMissingPermission(AppConstants.smsPermissions)) {
                // ask at most 3 times while the user has not turned the request off
                if (smsRetryCount < 3 && AppSettings.getBooleanPref("sms_state", true)) {
                    ActivityCompat.requestPermissions(this, AppConstants.smsPermissions, 2);
                    smsRetryCount++;
                } else if (smsRetryCount >= 3) {
                    AppSettings.setBooleanPref("sms_state", false);
                }
            } else {
                // The permission is already held, so the retry budget is restored and the state is
                // recorded as on.
                smsRetryCount = 0;
                AppSettings.setBooleanPref("sms_state", true);
            }
        } else {
            // Below Android 6.0 permissions are granted at install, so this case is treated as
            // granted.
            smsRetryCount = 0;
            AppSettings.setBooleanPref("sms_state", true);
        }
    }

    private void initPresenter() {
        presenter = new LoginPresenter2(this);
        permissionChecker = new PermissionChecker(this);
    }


    private void initViews() {
        etMobile = (EditText) findViewById(R.id.et_mobile);
        ivDeleteMobile = (ImageView) findViewById(R.id.iv_delete_mobile);
        tvGetCode = (TextView) findViewById(R.id.tv_get_code);
        etCode = (EditText) findViewById(R.id.et_code);
        ivDeleteCode = (ImageView) findViewById(R.id.iv_delete_code);
        btnLogin = (Button) findViewById(R.id.btn_login);
        tvJump = (TextView) findViewById(R.id.tv_jump);

        // Draws a synthetic bold on the typed text without changing the typeface.
        etMobile.getPaint().setFakeBoldText(true);
        etCode.getPaint().setFakeBoldText(true);

        btnLogin.setOnClickListener(loginListener);
        tvGetCode.setOnClickListener(getCodeListener);
        ivDeleteCode.setOnClickListener(clearCodeListener);
        ivDeleteMobile.setOnClickListener(clearMobileListener);
        tvJump.setOnClickListener(jumpListener);
        etMobile.addTextChangedListener(mobileWatcher);
        etCode.addTextChangedListener(codeWatcher);
        etMobile.setOnFocusChangeListener(mobileFocusListener);
        etCode.setOnFocusChangeListener(codeFocusListener);

        // This depends on permissionChecker, which initPresenter created earlier in onCreate.
        checkSmsPermission();//check sms permission when the activity is created
    }


    private TextWatcher mobileWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every edit, so the presenter sees each intermediate value, e.g. " 138"
            // arrives as "138".
            presenter.onMobileChanged(s.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private TextWatcher codeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            presenter.onCodeChanged(s.toString().trim());
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    private View.OnFocusChangeListener mobileFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            // The icon is updated only when focus changes, not while typing. A field holding only
            // spaces counts as non-empty here, because the text is not trimmed.
            if (hasFocus && !ObjectUtils.isEmpty(etMobile.getText().toString())) {
                ivDeleteMobile.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so the field does not shift.
                ivDeleteMobile.setVisibility(View.INVISIBLE);
            }
        }
    };

    private View.OnFocusChangeListener codeFocusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus && !ObjectUtils.isEmpty(etCode.getText().toString())) {
                ivDeleteCode.setVisibility(View.VISIBLE);
            } else {
                ivDeleteCode.setVisibility(View.INVISIBLE);
            }
        }
    };


    private View.OnClickListener getCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Sends the trimmed number as it stands at click time.
            presenter.requestCode(etMobile.getText().toString().trim(), 0);
        }
    };

    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both fields are read and trimmed at click time, not taken from the values the
            // watchers forwarded.
            String code = etCode.getText().toString().trim();
            String mobile = etMobile.getText().toString().trim();
            presenter.login(mobile, code);
        }
    };


    private View.OnClickListener jumpListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.openPasswordLogin();
        }
    };

    private View.OnClickListener clearCodeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            etCode.setText("");
        }
    };

    private View.OnClickListener clearMobileListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            etMobile.setText("");
        }
    };

    /**
     * The dialog cannot be cancelled, so the user must pick a button. The negative button only
     * closes it, and the positive one opens settings with the same code so the return routes to
     * onActivityResult.
     */
    private void showPermissionDialog(final int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.main_mine_help);
        builder.setMessage(R.string.main_mine_string_help_text);

        builder.setNegativeButton(R.string.main_mine_quit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setPositiveButton(R.string.main_mine_settings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openAppSettings(requestCode);
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    private void openAppSettings(int requestCode) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The "package:" URI makes the settings screen open on this app's own details page.
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);

        startActivityForResult(intent, requestCode);
    }
}
