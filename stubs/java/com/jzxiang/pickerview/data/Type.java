// Stand-in for the picker type enum (data.Type) of JZXiang's TimePickerDialog, which no registry serves.
package com.jzxiang.pickerview.data;

public enum Type {
    /**
     * Only HOURS_MINS exists here. The library's enum also has further picker types, such as ALL.
     */
    HOURS_MINS
}
