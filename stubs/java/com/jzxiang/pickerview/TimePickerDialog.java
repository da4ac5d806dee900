// Stand-in for JZXiang's TimePickerDialog (not served by any registry): an hour and minute picker
// in a support DialogFragment, built by its Builder (a_2) under the shortened names the caller uses.
package com.jzxiang.pickerview;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimePickerDialog extends DialogFragment {
    private com.jzxiang.pickerview.d.a_2 callBack;
    private String title;
    private long currentMillis = System.currentTimeMillis();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentMillis);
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
                            callBack.a(TimePickerDialog.this, currentMillis);
                        }
                    }
                }).create();
    }

    /** The Builder; the colour setters only set looks and are ignored. */
    public static class a_2 {
        private final TimePickerDialog dialog = new TimePickerDialog();

        /** setType: only HOURS_MINS exists */
        public a_2 a(com.jzxiang.pickerview.c.a_2 type) {
            return this;
        }

        /** setCallBack */
        public a_2 a(com.jzxiang.pickerview.d.a_2 callBack) {
            dialog.callBack = callBack;
            return this;
        }

        /** setTitleStringId */
        public a_2 c(String title) {
            dialog.title = title;
            return this;
        }

        /** setThemeColor */
        public a_2 a(int color) {
            return this;
        }

        /** setWheelItemTextNormalColor */
        public a_2 c(int color) {
            return this;
        }

        /** setWheelItemTextSelectorColor */
        public a_2 d(int color) {
            return this;
        }

        /** setCurrentMillseconds */
        public a_2 c(long millis) {
            dialog.currentMillis = millis;
            return this;
        }

        /** build */
        public TimePickerDialog a() {
            return dialog;
        }
    }
}
