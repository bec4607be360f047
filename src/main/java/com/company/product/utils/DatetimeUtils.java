package com.company.product.utils;

import org.joda.time.DateTime;

public final class DatetimeUtils {

    private DatetimeUtils() {
    }

    /**
     * Now, in the default time zone.
     */
    public static DateTime getCurrentDatetime() {
        return DateTime.now();
    }
}
