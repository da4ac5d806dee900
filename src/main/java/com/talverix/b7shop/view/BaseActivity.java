/*
 * Common base for the screens: creates one LoadingDialog per activity in onCreate and reports
 * resume and pause to Umeng analytics through MobclickAgent. It also dismisses the dialog if it is
 * still showing when the activity is destroyed.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.talverix.b7shop.view.ui.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

/**
 * Base of every screen. The loading dialog exists once onCreate has run here, before a subclass
 * builds presenters that take it from getLoadingDialog.
 */
public class BaseActivity extends AppCompatActivity {

    protected LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call super.onCreate before building presenters, or getLoadingDialog
        // returns null.
        loadingDialog = new LoadingDialog(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismissing a still-visible dialog here keeps it from outliving its activity's window.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public LoadingDialog getLoadingDialog() {
        return loadingDialog;
    }
}
