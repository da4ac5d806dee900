/*
 * Wraps a BigDecimal so that prices read from JSON or text can be scaled, multiplied, divided and
 * compared without float rounding. Every operation returns a new Money. The overloads that take a
 * Money keep the exact BigDecimal result, while setScale and the int overloads round HALF_UP to
 * the scale they are given.
 */
package com.talverix.b7core;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * An immutable decimal amount. toString is the plain number at the value's own scale, so "0.00"
 * stays "0.00"; comparisons go by numeric value and take an int, a Money or numeric text.
 */
public class Money {

    private final BigDecimal value;

    public Money() {
        this.value = BigDecimal.ZERO;
    }

    /** A Money, number or numeric text; null or blank text gives 0. */
    public Money(Object value) {
        String text = value == null ? "" : value.toString().trim();
        // Non-numeric text makes BigDecimal throw NumberFormatException. A Double goes through its
        // toString, so 2.5 becomes "2.5".
        this.value = text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
    }

    private Money(BigDecimal value) {
        this.value = value;
    }

    /** Two decimal places, e.g. for "￥" + format(). */
    public String format() {
        // 2.345 gives "2.35" and 2 gives "2.00".
        return value.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    public Money setScale(int scale) {
        return new Money(value.setScale(scale, RoundingMode.HALF_UP));
    }

    public Money multiply(Money other) {
        return new Money(value.multiply(other.value));
    }

    public Money multiply(int factor, int scale) {
        // 1.25 times 3 at scale 1 is 3.75, which rounds to 3.8.
        return new Money(value.multiply(BigDecimal.valueOf(factor)).setScale(scale, RoundingMode.HALF_UP));
    }

    /** Quotients that do not terminate are cut to 16 significant digits. */
    public Money divide(Money other) {
        // A zero divisor throws ArithmeticException. 10 divided by 3 gives 3.333333333333333.
        return new Money(value.divide(other.value, MathContext.DECIMAL64));
    }

    public Money divide(int divisor, int scale) {
        // 10 divided by 3 at scale 2 gives 3.33.
        return new Money(value.divide(BigDecimal.valueOf(divisor), scale, RoundingMode.HALF_UP));
    }

    public Money subtract(Money other) {
        return new Money(value.subtract(other.value));
    }

    public boolean isEqualTo(Object other) {
        return compareTo(other) == 0;
    }

    public boolean isLessThan(Object other) {
        return compareTo(other) < 0;
    }

    public boolean isGreaterThan(Object other) {
        return compareTo(other) > 0;
    }

    public boolean notLessThan(Object other) {
        return compareTo(other) >= 0;
    }

    private int compareTo(Object other) {
        // The other side goes through the Object constructor, so "5.0" equals a Money of 5, and
        // null or blank text compares as 0.
        return value.compareTo(new Money(other).value);
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
