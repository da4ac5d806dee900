package com.talverix.b7shop.model;

/**
 * An attribute group of the goods info screen: its name, image path, lock flag (count 1: always
 * selected) and whether it is on.
 */
public class ShopItem {

    private String name;
    private String description;
    private int count;
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
