package com.company.product.utils;

import java.util.Locale;

public final class RenderingUtils {

    private static final String[] UNITS = {"KB", "MB", "GB", "TB", "PB", "EB"};

    private RenderingUtils() {
    }

    /**
     * A byte count for people, in steps of 1024 with one decimal: 512 gives "512 B", 1536 gives
     * "1.5 KB", 5242880 gives "5.0 MB".
     */
    public static String prettyBytes(long bytes) {
        if (bytes > -1024 && bytes < 1024) {
            return bytes + " B";
        }
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (Math.abs(value) >= 1024 && unit < UNITS.length - 1);
        return String.format(Locale.ROOT, "%.1f %s", value, UNITS[unit]);
    }
}
