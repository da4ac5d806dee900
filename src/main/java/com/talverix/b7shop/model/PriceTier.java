/*
 * Immutable pair of one slice's percent and colour, fixed by the constructor since there are no
 * setters.
 */
package com.talverix.b7shop.model;

/**
 * One slice of the PieView: its share in percent (0-100) and its colour.
 */
public class PriceTier {

    private double percent;
    private int color;

    /**
     * The constructor does not check the 0-100 range.
     */
    public PriceTier(double percent, int color) {
        this.percent = percent;
        this.color = color;
    }

    public double getPercent() {
        return percent;
    }

    public int getColor() {
        return color;
    }
}
