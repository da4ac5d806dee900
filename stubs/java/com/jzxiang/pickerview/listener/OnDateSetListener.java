// Stand-in for OnDateSetListener of JZXiang's TimePickerDialog, which no registry serves.
package com.jzxiang.pickerview.listener;

import com.jzxiang.pickerview.TimePickerDialog;

public interface OnDateSetListener {
    /** The chosen time as milliseconds. */
    void onDateSet(TimePickerDialog timePickerDialog, long millseconds);
}
