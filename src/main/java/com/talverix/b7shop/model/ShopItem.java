/*
 * Holds one attribute group's name, image path, lock flag and on state as mutable fields, with no
 * checks on what is set.
 */
package com.talverix.b7shop.model;

/**
 * An attribute group of the goods info screen: its name, image path, lock flag (required 1: always
 * selected) and whether it is on.
 */
public class ShopItem {

    private String name;
    private String imagePath;
    /**
     * 0 until set, so a group is unlocked unless required is set to 1.
     */
    private int required;
    /**
     * false until set. Nothing here forces a required group on, so its caller has to enable it.
     */
    private boolean enabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public int getRequired() {
        return required;
    }

    public void setRequired(int required) {
        this.required = required;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
