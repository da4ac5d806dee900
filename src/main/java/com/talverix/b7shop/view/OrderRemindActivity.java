/*
 * Edits the order reminder settings: two on/off switches plus a start and an end time, each stored
 * in AppSettings under an AppConstants key. initPickers first creates an OrderRemindPresenter
 * without keeping it. It then builds one hour-and-minute picker per time, preset from the stored
 * value or from the defaults 06:00 and 21:00. initViews shows the stored values and makes the two
 * time rows open the pickers. A picked time is formatted as HH:mm, shown and saved at once. A
 * switch change saves the new state and then updates the switch with setStateDelayed.
 */
package com.talverix.b7shop.view;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jzxiang.pickerview.TimePickerDialog;
import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;
import com.talverix.b7shop.R;
import com.talverix.b7shop.presenter.OrderRemindPresenter;
import com.talverix.b7shop.utils.AppConstants;
import com.talverix.b7shop.utils.AppSettings;
import com.talverix.b7shop.utils.AppUtils;
import com.talverix.b7shop.view.ui.SwitchView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class OrderRemindActivity extends BaseActivity {
    private RelativeLayout backLayout;
    private SwitchView autoSwitch;
    private SwitchView printSwitch;

    private TextView startTimeValue;
    private RelativeLayout startTimeLayout;
    private TextView endTimeValue;
    private RelativeLayout endTimeLayout;

    private TimePickerDialog startPicker;
    private TimePickerDialog endPicker;

    /**
     * Shared by both picker callbacks. HH is the 24-hour clock, so 9:05 pm becomes 21:05, the same
     * form that initPickers parses back.
     */
    SimpleDateFormat timeFormat     = new SimpleDateFormat("HH:mm");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_remind);

        initPickers();
        initViews();
    }

    private void initPickers() {
        new OrderRemindPresenter(this);

        // The stored text is turned into milliseconds only to preset the wheel. These defaults
        // must match the ones initViews shows.
        long start = AppUtils.parseToMillis(AppSettings.getString(AppConstants.orderRemindStartTimeKey, "06:00"), "HH:mm");
        long end = AppUtils.parseToMillis(AppSettings.getString(AppConstants.orderRemindEndTimeKey, "21:00"), "HH:mm");

        startPicker = new TimePickerDialog.Builder().setType(Type.HOURS_MINS).setCallBack(startPickerCallback)
                .setTitleStringId("时间选择").setThemeColor(this.getResources().getColor(R.color.color_importance1))
                .setWheelItemTextNormalColor(this.getResources().getColor(R.color.color_black2))
                .setWheelItemTextSelectorColor(this.getResources().getColor(R.color.color_importance1))
                .setCurrentMillseconds(start).build();

        endPicker = new TimePickerDialog.Builder().setType(Type.HOURS_MINS).setCallBack(endPickerCallback)
                .setTitleStringId("时间选择").setThemeColor(this.getResources().getColor(R.color.color_importance1))
                .setWheelItemTextNormalColor(this.getResources().getColor(R.color.color_black2))
                .setWheelItemTextSelectorColor(this.getResources().getColor(R.color.color_importance1))
                .setCurrentMillseconds(end).build();
    }

    private void initViews() {
        backLayout = (RelativeLayout) findViewById(R.id.rl_back);
        autoSwitch = (SwitchView) findViewById(R.id.switch_view);
        printSwitch = (SwitchView) findViewById(R.id.switch_view_print);

        startTimeValue = (TextView) findViewById(R.id.tv_start_time_value);
        startTimeLayout = (RelativeLayout) findViewById(R.id.rl_start_time);
        endTimeValue = (TextView) findViewById(R.id.tv_end_time_value);
        endTimeLayout = (RelativeLayout) findViewById(R.id.rl_end_time);

        // Both switches show off when nothing has been stored yet.
        autoSwitch.setState(AppSettings.getBooleanPref(AppConstants.switchStateRemindKey, false));
        printSwitch.setState(AppSettings.getBooleanPref(AppConstants.switchStatePrintKey, false));

        startTimeValue.setText(AppSettings.getString(AppConstants.orderRemindStartTimeKey, "06:00"));
        endTimeValue.setText(AppSettings.getString(AppConstants.orderRemindEndTimeKey, "21:00"));

        backLayout.setOnClickListener(backClickListener);
        autoSwitch.setOnStateChangedListener(autoSwitchListener);
        printSwitch.setOnStateChangedListener(printSwitchListener);
        startTimeLayout.setOnClickListener(startClickListener);
        endTimeLayout.setOnClickListener(endClickListener);
    }

    private OnDateSetListener startPickerCallback = new OnDateSetListener() {
        @Override
        public void onDateSet(TimePickerDialog timePickerDialog, long l) {
            // Only hours and minutes survive: the picker's millisecond value is formatted back to
            // HH:mm, so 7:30 am is shown and stored as 07:30.
            String time = formatTime(l);

            startTimeValue.setText(time);
            // Saved as soon as it is picked; the screen has no separate save step.
            AppSettings.putString(AppConstants.orderRemindStartTimeKey, time);
        }
    };

    private OnDateSetListener endPickerCallback = new OnDateSetListener() {
        @Override
        public void onDateSet(TimePickerDialog timePickerDialog, long l) {
            String time = formatTime(l);
            endTimeValue.setText(time);
            AppSettings.putString(AppConstants.orderRemindEndTimeKey, time);
        }
    };

    private View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    private SwitchView.OnStateChangedListener autoSwitchListener = new SwitchView.OnStateChangedListener(){

        @Override
        public void onSwitchedOn() {
            // The preference is written before the switch is updated, so the stored value already
            // matches the new state.
            AppSettings.setBooleanPref(AppConstants.switchStateRemindKey, true);
            autoSwitch.setStateDelayed(true);
        }

        @Override
        public void onSwitchedOff() {
            AppSettings.setBooleanPref(AppConstants.switchStateRemindKey, false);
            autoSwitch.setStateDelayed(false);
        }
    };

    private SwitchView.OnStateChangedListener printSwitchListener = new SwitchView.OnStateChangedListener(){

        @Override
        public void onSwitchedOn() {
            AppSettings.setBooleanPref(AppConstants.switchStatePrintKey, true);
            printSwitch.setStateDelayed(true);
        }

        @Override
        public void onSwitchedOff() {
            AppSettings.setBooleanPref(AppConstants.switchStatePrintKey, false);
            printSwitch.setStateDelayed(false);
        }
    };

    private View.OnClickListener startClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Both pickers are shown under the same fragment tag.
            startPicker.show(getSupportFragmentManager(), "hour_minute");
        }
    };

    private View.OnClickListener endClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            endPicker.show(getSupportFragmentManager(), "hour_minute");
        }
    };

    /**
     * Uses the shared timeFormat, so the result follows the device's default time zone.
     */
    public String formatTime(long millis){
        Date date = new Date(millis);
        return timeFormat.format(date);
    }
}
