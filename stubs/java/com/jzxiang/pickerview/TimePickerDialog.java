// Stand-in for JZXiang's TimePickerDialog (not served by any registry): an hour and minute picker
// in a support DialogFragment, built by its Builder.
package com.jzxiang.pickerview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import com.jzxiang.pickerview.data.Type;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {
    private OnDateSetListener callBack;
    private String title;
    private long currentMillis = System.currentTimeMillis();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentMillis);
        // The platform TimePicker inside an AlertDialog stands in for the library's own wheel
        // views.
        final TimePicker picker = new TimePicker(getActivity());
        picker.setIs24HourView(true);
        picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        return new AlertDialog.Builder(getActivity()).setTitle(title).setView(picker)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        calendar.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
                        calendar.set(Calendar.MINUTE, picker.getCurrentMinute());
                        currentMillis = calendar.getTimeInMillis();
                        if (callBack != null) {
                            callBack.onDateSet(TimePickerDialog.this, currentMillis);
                        }
                    }
                }).create();
    }

    /** The Builder; the colour setters only set looks and are ignored. */
    public static class Builder {
        private final TimePickerDialog dialog = new TimePickerDialog();

        /** Only HOURS_MINS exists. */
        public Builder setType(Type type) {
            return this;
        }

        public Builder setCallBack(OnDateSetListener callBack) {
            dialog.callBack = callBack;
            return this;
        }

        public Builder setTitleStringId(String title) {
            dialog.title = title;
            return this;
        }

        public Builder setThemeColor(int color) {
            return this;
        }

        public Builder setWheelItemTextNormalColor(int color) {
            return this;
        }

        public Builder setWheelItemTextSelectorColor(int color) {
            return this;
        }

        public Builder setCurrentMillseconds(long millis) {
            dialog.currentMillis = millis;
            return this;
        }

        public TimePickerDialog build() {
            return dialog;
        }
    }
}
