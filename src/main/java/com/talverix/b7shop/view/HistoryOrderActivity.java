/*
 * Hosts the completed and unfinished order fragments in one container and switches between them
 * with two tab buttons. Both fragments are added once, with the completed one shown and the other
 * hidden. A tab click hides the current fragment and shows the other instead of replacing it, so
 * each one keeps its views and list. On a state save both are stored in the Bundle under
 * FragmentManager keys and fetched again on recreation, after which the completed tab is shown and
 * selected.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.FrameLayout;

import com.talverix.b7shop.R;

/**
 * 历史订单
 */

public class HistoryOrderActivity extends BaseActivity implements View.OnClickListener {

    private FragmentManager fragmentManager;
    private HistOrderCompleteFragment completeFragment;
    private HistOrderNoCompleteFragment noCompleteFragment;
    /**
     * The fragment currently shown; switchFragment hides it before showing another.
     */
    private Fragment currentFragment;

    private FrameLayout container;
    private View completedButton;
    private View noCompletedButton;
    private View backButton;

    /**
     * Id of the selected tab button. It is NO_ID until initFragments selects the completed tab.
     */
    private int selectedId = View.NO_ID;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        initFragmentManager();
        initViews();
        initFragments(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // These keys must match the ones passed to getFragment in initFragments.
        fragmentManager.putFragment(outState, "history_order_complete", completeFragment);
        fragmentManager.putFragment(outState, "history_order_no_complete", noCompleteFragment);
        super.onSaveInstanceState(outState);
    }

    private void initFragmentManager() {
        fragmentManager = getSupportFragmentManager();
    }

    private void initViews() {
        container = (FrameLayout) findViewById(R.id.fl_container);

        completedButton = findViewById(R.id.btn_completed);
        noCompletedButton = findViewById(R.id.btn_no_completed);
        backButton = findViewById(R.id.rl_back);

        completedButton.setOnClickListener(this);
        noCompletedButton.setOnClickListener(this);
        backButton.setOnClickListener(backClickListener);

    }

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            HistoryOrderActivity.this.finish();
        }
    };

    private void initFragments(Bundle savedInstanceState) {
        // A null Bundle means a fresh start, so new fragments are added. Otherwise the manager
        // already holds the restored ones, and they are only fetched and shown again.
        if (savedInstanceState == null) {
            completeFragment = new HistOrderCompleteFragment();
            noCompleteFragment = new HistOrderNoCompleteFragment();

            // commitAllowingStateLoss lets the commit go ahead even after state has been saved, at
            // the cost that the change may be lost on restore.
            fragmentManager.beginTransaction().add(R.id.fl_container, completeFragment).show(completeFragment).commitAllowingStateLoss();
            fragmentManager.beginTransaction().add(R.id.fl_container, noCompleteFragment).hide(noCompleteFragment).commitAllowingStateLoss();
        } else {
            completeFragment = (HistOrderCompleteFragment) fragmentManager.getFragment(savedInstanceState, "history_order_complete");
            noCompleteFragment = (HistOrderNoCompleteFragment) fragmentManager.getFragment(savedInstanceState, "history_order_no_complete");
            restoreFragments();
        }
        // Both branches end on the completed tab, so the button state, selectedId and
        // currentFragment all match the fragment being shown.
        resetButtons();
        completedButton.setSelected(true);
        selectedId = completedButton.getId();
        currentFragment = completeFragment;
    }

    private void restoreFragments() {
        // The null checks cover a key missing from the Bundle, for which getFragment returns null.
        if (completeFragment != null) {
            fragmentManager.beginTransaction().show(completeFragment).commitAllowingStateLoss();
        }
        if (noCompleteFragment != null) {
            fragmentManager.beginTransaction().hide(noCompleteFragment).commitAllowingStateLoss();
        }
    }

    private void switchFragment(Fragment targetFragment) {
        // Clicking the tab of the fragment already shown does nothing.
        if (targetFragment != currentFragment) {
            fragmentManager.beginTransaction().hide(currentFragment).show(targetFragment).commitAllowingStateLoss();
            currentFragment = targetFragment;
        }
    }

    private void resetButtons() {
        completedButton.setSelected(false);
        noCompletedButton.setSelected(false);
    }

    @Override
    public void onClick(View v) {
        // A click on the selected tab is ignored unless nothing is selected yet. Otherwise both
        // buttons are cleared and only the clicked one is selected.
        if (selectedId != v.getId() || selectedId == View.NO_ID) {
            resetButtons();
            selectedId = v.getId();
            switch (v.getId()) {
                case R.id.btn_completed:
                    completedButton.setSelected(true);
                    switchFragment(completeFragment);
                    break;
                case R.id.btn_no_completed:
                    noCompletedButton.setSelected(true);
                    switchFragment(noCompleteFragment);
                    break;
            }
        }
    }
}
