package org.calladex.messenger2.utils;

import org.joda.time.DateTime;

public class DateTimeHelper {

    /**
     * True when the date lies more than two months in the past. A null date counts as not older.
     */
    public static boolean isTwoMonthOlder(DateTime dateTime) {
        return dateTime != null && dateTime.isBefore(DateTime.now().minusMonths(2));
    }
}
