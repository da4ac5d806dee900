/*
 * Sets up shared fragment behavior. Resume and pause are reported to the MobclickAgent analytics
 * SDK, a LoadingDialog is created once the activity exists, and that dialog is dismissed when the
 * view is torn down. The onFragmentVisible hook runs when a hidden fragment is shown again while
 * its user-visible hint is set. Subclasses must override clearSource, because the base version
 * throws.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.talverix.b7shop.view.ui.LoadingDialog;
import com.umeng.analytics.MobclickAgent;

public abstract class BaseFragment extends Fragment {

    protected LoadingDialog dialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initDialog();
    }


    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(getActivity());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The dialog is dismissed only while showing, so it does not stay on screen after the
        // fragment's view is gone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (getUserVisibleHint() && !hidden) {
            onFragmentVisible();
        }
    }

    protected void onFragmentVisible() {
    }

    public void clearSource() {
        // Callers of clearSource on a subclass that does not override it get this exception.
        throw new RuntimeException("clearSource have to override");
    }

    public LoadingDialog getDialog() {
        return dialog;
    }

    private void initDialog() {
        // dialog exists only after this runs from onActivityCreated, so getDialog returns null before
        // that.
        this.dialog = new LoadingDialog(getActivity());
        MobclickAgent.setDebugMode(false);
        MobclickAgent.setCatchUncaughtExceptions(true);
    }
}
