/*
 * Compares two values with equals, treating two nulls as equal.
 */
package com.ixlerel.dev739608.app921747;

/**
 * Null-safe equality of two values.
 */
public final class EqualsUtil {
    private EqualsUtil() {
    }

    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
