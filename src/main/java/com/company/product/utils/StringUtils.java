package com.company.product.utils;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * True for null and for ""; a blank string such as " " is not empty.
     */
    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
