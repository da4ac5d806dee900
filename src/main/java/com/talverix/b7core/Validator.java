/*
 * Treats null, and text that is blank after trimming, as a missing value.
 */
package com.talverix.b7core;

public class Validator {

    /** True for null and for empty or blank text. */
    public static boolean isNull(Object obj) {
        return obj == null || (obj instanceof CharSequence && obj.toString().trim().isEmpty());
    }
}
