package com.talverix.b7shop.model;

import com.talverix.b7core.Money;

/**
 * A spec group of the goods info screen: label, price (secondary), convert value (primary), spec
 * style (pageSize 1 retail, 2 wholesale), lock flag (status 1: a required spec, always on sale)
 * and whether it is on.
 */
public class PageState {

    private String label;
    private Money secondary;
    private Money primary;
    private int pageSize;
    private int status;
    private boolean checked;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Money getSecondary() {
        return secondary;
    }

    public void setSecondary(Money secondary) {
        this.secondary = secondary;
    }

    public Money getPrimary() {
        return primary;
    }

    public void setPrimary(Money primary) {
        this.primary = primary;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
