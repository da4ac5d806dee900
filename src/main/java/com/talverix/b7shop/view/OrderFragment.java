/*
 * Hosts two child fragments, one for today's orders and one for tomorrow's, in one container, and
 * switches between them with two radio buttons. initViews runs from onActivityCreated. It finds
 * the radio buttons, adds both children once through the child fragment manager and marks today's
 * as current. Switching only hides and shows, so neither child is recreated. onHiddenChanged
 * passes this fragment's own hide or show on to the current child.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import com.talverix.b7core.Validator;
import com.talverix.b7shop.R;
import com.talverix.b7shop.utils.AppSettings;

public class OrderFragment extends BaseFragment {

    private RadioButton todayRadio;
    private RadioButton tomorrowRadio;

    private TodayOrderFragment    todayFragment;
    private TomorrowOrderFragment tomorrowFragment;
    private FragmentManager fragmentManager;
    private Fragment      currentFragment;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        return inflater.inflate(R.layout.fragment_order, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initViews();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Until initViews has run, there is no child to hide or show.
        if (Validator.isNull(currentFragment) || Validator.isNull(fragmentManager)) return;

        if (hidden)
            fragmentManager.beginTransaction().hide(currentFragment).commit();
        else
            fragmentManager.beginTransaction().show(currentFragment).commit();
    }

    private void initViews() {
        // Looked up through the activity's view tree, which must hold these ids by the time
        // onActivityCreated runs.
        todayRadio = (RadioButton) getActivity().findViewById(R.id.rb_order_today);
        tomorrowRadio = (RadioButton) getActivity().findViewById(R.id.rb_order_tomorrow);

        todayRadio.setTextSize(AppSettings.textSize15);
        tomorrowRadio.setTextSize(AppSettings.textSize15);

        todayRadio.setOnClickListener(todayClickListener);
        tomorrowRadio.setOnClickListener(tomorrowClickListener);

        fragmentManager = getChildFragmentManager();

        todayFragment = new TodayOrderFragment();
        tomorrowFragment = new TomorrowOrderFragment();

        // Tomorrow's child is added and hidden first, then today's is added to the same container,
        // so only today's shows at start.
        fragmentManager.beginTransaction().add(R.id.fragment_content, tomorrowFragment).hide(tomorrowFragment).commit();
        fragmentManager.beginTransaction().add(R.id.fragment_content, todayFragment).commit();

        // Always the visible child; switchFragment and onHiddenChanged both act on it.
        currentFragment = todayFragment;
    }

    private View.OnClickListener todayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switchFragment(todayFragment);
        }
    };

    private View.OnClickListener tomorrowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switchFragment(tomorrowFragment);
        }
    };

    private void switchFragment(Fragment targetFragment) {
        // A click on the tab that is already selected does nothing, so no transaction is
        // committed.
        if (targetFragment == currentFragment) return;

        fragmentManager.beginTransaction().hide(currentFragment).show(targetFragment).commit();
        currentFragment = targetFragment;
    }
}
