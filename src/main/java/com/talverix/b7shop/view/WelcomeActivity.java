/*
 * Launcher screen: once the base has created the loading dialog, it sets the welcome layout and
 * hands control to WelcomePresenter.checkSession, which picks the next screen.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;

import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.WelcomePresenter;

/**
 * The launcher: shows the app name while the session is checked, then WelcomePresenter opens the
 * main or the login screen.
 */
public class WelcomeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        new WelcomePresenter(this).checkSession();
    }
}
