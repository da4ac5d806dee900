/*
 * Holds one spec group's label, prices, style and flags as mutable fields, with no checks on the
 * values set. price and convertValue are Money values that stay null until set. specStyle starts
 * at 0, which is neither of the documented styles, so a caller must set it.
 */
package com.talverix.b7shop.model;

import com.talverix.b7core.Money;

/**
 * A spec group of the goods info screen: label, price, convert value, spec style (1 retail,
 * 2 wholesale), lock flag (required 1: a required spec, always on sale) and whether it is on.
 */
public class PageState {

    private String label;
    private Money price;
    private Money convertValue;
    private int specStyle;
    /**
     * 0 until set, so a spec is not locked unless required is set to 1.
     */
    private int required;
    /**
     * false until set. Nothing here turns a required spec on, so the caller has to.
     */
    private boolean checked;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Money getPrice() {
        return price;
    }

    public void setPrice(Money price) {
        this.price = price;
    }

    public Money getConvertValue() {
        return convertValue;
    }

    public void setConvertValue(Money convertValue) {
        this.convertValue = convertValue;
    }

    public int getSpecStyle() {
        return specStyle;
    }

    public void setSpecStyle(int specStyle) {
        this.specStyle = specStyle;
    }

    public int getRequired() {
        return required;
    }

    public void setRequired(int required) {
        this.required = required;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
