// Stand-in for the picker type enum (data.Type) of JZXiang's TimePickerDialog, which no registry serves.
package com.jzxiang.pickerview.c;

public enum a_2 {
    HOURS_MINS
}
