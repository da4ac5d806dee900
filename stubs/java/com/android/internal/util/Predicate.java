// Stand-in for the hidden platform interface com.android.internal.util.Predicate, absent from android-all 15.
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
