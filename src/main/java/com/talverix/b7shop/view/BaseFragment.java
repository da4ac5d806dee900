package com.talverix.b7shop.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talverix.b7shop.view.ui.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {

    protected LoadingDialog dialog;

    @Override
    public void d(Bundle savedInstanceState) {
        super.d(savedInstanceState);
        initDialog();
    }


    @Override
    public void K() {
        super.K();
        MobclickAgent.onResume(r());
    }

    @Override
    public void L() {
        super.L();
        MobclickAgent.onPause(r());
    }

    @Override
    public void j() {
        super.j();

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void d(boolean isVisibleToUser) {
        super.d(isVisibleToUser);

        if (H() && !isVisibleToUser) {
            onFragmentVisible();
        }
    }

    protected void onFragmentVisible() {
    }

    public void clearSource() {
        // Subclasses whose clearSource gets called must override it, because this version always
        // throws.
        throw new RuntimeException("clearSource have to override");
    }

    public LoadingDialog getDialog() {
        return dialog;
    }

    private void initDialog() {
        // dialog exists only after this runs from d(Bundle), so getDialog returns null before
        // that.
        this.dialog = new LoadingDialog(r());
        MobclickAgent.setDebugMode(false);
        MobclickAgent.setCatchUncaughtExceptions(true);
    }
}
