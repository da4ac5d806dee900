// Stand-in for OnDateSetListener of JZXiang's TimePickerDialog, which no registry serves.
package com.jzxiang.pickerview.d;

import com.jzxiang.pickerview.TimePickerDialog;

public interface a_2 {
    /** onDateSet: the chosen time as milliseconds */
    void a(TimePickerDialog timePickerDialog, long millseconds);
}
