package org.calladex.messenger2.utils;

import android.util.Log;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISODateTimeFormat;

/**
 * Date helpers. The server sends and receives ISO-8601 date-times
 * ("2021-03-04T10:15:30.000Z"); dates are written back in UTC in the same form.
 */
public class DateUtils {

    private static final long MINUTE = 60 * 1000L;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;
    private static final long WEEK = 7 * DAY;

    /**
     * Parses an ISO-8601 date-time. Null, empty or unparseable text gives null.
     */
    public static DateTime parseDateTime(String dateTimeStr) {
        if (dateTimeStr == null || dateTimeStr.isEmpty()) return null;
        try {
            return ISODateTimeFormat.dateTimeParser().parseDateTime(dateTimeStr);
        } catch (IllegalArgumentException e) {
            Log.e("calladex/fhchat", "parseDateTime: cannot parse " + dateTimeStr);
            return null;
        }
    }

    /**
     * ISO-8601 text in UTC, the form parseDateTime reads back. Null gives "".
     */
    public static String toString(DateTime dateTime) {
        if (dateTime == null) return "";
        return ISODateTimeFormat.dateTime().print(dateTime.withZone(DateTimeZone.UTC));
    }

    /**
     * Short age of a post: "just now", "5m ago", "3h ago", "2d ago", then the date ("4 Mar", or
     * "4 Mar 2020" for another year). Null gives "".
     */
    public static String getTimeAgo2(DateTime dateTime) {
        if (dateTime == null) return "";
        long diff = System.currentTimeMillis() - dateTime.getMillis();
        if (diff < MINUTE) {
            return "just now";
        } else if (diff < HOUR) {
            return (diff / MINUTE) + "m ago";
        } else if (diff < DAY) {
            return (diff / HOUR) + "h ago";
        } else if (diff < WEEK) {
            return (diff / DAY) + "d ago";
        }
        DateTime local = dateTime.withZone(DateTimeZone.getDefault());
        String pattern = local.getYear() == DateTime.now().getYear() ? "d MMM" : "d MMM yyyy";
        return DateTimeFormat.forPattern(pattern).print(local);
    }

    /**
     * Elapsed time in whole minutes, hours or days ("just now" under a minute, "5 minutes ago",
     * "1 hour ago", "3 days ago"), then "on 4 Mar 2020" after a week. Null gives "".
     */
    public static String getTimeAgoWithoutSecond(Date date) {
        if (date == null) return "";
        long diff = System.currentTimeMillis() - date.getTime();
        if (diff < MINUTE) {
            return "just now";
        } else if (diff < HOUR) {
            return plural(diff / MINUTE, "minute") + " ago";
        } else if (diff < DAY) {
            return plural(diff / HOUR, "hour") + " ago";
        } else if (diff < WEEK) {
            return plural(diff / DAY, "day") + " ago";
        }
        return "on " + DateTimeFormat.forPattern("d MMM yyyy").print(new DateTime(date));
    }

    private static String plural(long count, String unit) {
        return count + " " + unit + (count == 1 ? "" : "s");
    }
}
