/*
 * Plain JUnit checks of Money's arithmetic, rounding and comparisons. They show values following
 * BigDecimal scale rules: results keep their scale unless a method takes one, and comparisons go
 * by value.
 */
package com.talverix.b7core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

public class MoneyTest {

    @Test
    public void arithmetic() {
        // Multiplication adds the scales, so 2 + 1 places gives 5.000.
        assertEquals("5.000", new Money("10.00").multiply(new Money("0.5")).toString());
        // multiply(1, 2) rounds a quotient to two places: 10/4 gives 2.50 and 1/3 gives 0.33.
        assertEquals("2.50", new Money(10).divide(new Money(4)).multiply(1, 2).toString());
        assertEquals("0.33", new Money(1).divide(new Money(3)).multiply(1, 2).toString());
        assertEquals("4.5", new Money(45).divide(Integer.valueOf(10), 1).toString());
        assertEquals("7.25", new Money("10").subtract(new Money(2.75)).toString());
        // Both no argument and blank text give 0.
        assertEquals("0", new Money().toString());
        assertEquals("0", new Money(" ").toString());
    }

    @Test
    public void rounding() {
        // format rounds to two places and pads: 12.345 gives 12.35 and 3 gives 3.00.
        assertEquals("12.35", new Money("12.345").format());
        assertEquals("3.00", new Money(3).format());
        assertEquals("2.5", new Money(2.45).setScale(1).toString());
        assertEquals("0.00", new Money("0.00").toString());
        assertEquals("1.67", new Money(5).divide(3, 2).toString());
        // toString prints plain digits, not exponent notation: 1.2345678910E8 prints as
        // 123456789.10.
        assertEquals("123456789.10", new Money(new BigDecimal("1.2345678910E8")).toString());
    }

    @Test
    public void comparesByValue() {
        Money price = new Money("2.50");
        // Values are equal regardless of scale, and arguments may be text, int or Money.
        assertTrue(price.isEqualTo("2.5"));
        assertTrue(price.isGreaterThan(2));
        assertTrue(price.isLessThan(new Money(3)));
        assertTrue(price.notLessThan("2.5") && price.notLessThan(0));
        assertFalse(price.notLessThan(3));
        // 0.00 is not greater than zero.
        assertFalse(new Money("0.00").isGreaterThan(0));
        assertTrue(new Money("-3").isLessThan(0));
    }
}
