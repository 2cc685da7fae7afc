// Stand-in for ChatKit's DateFormatter (library not served by any registry): date tests (today, yesterday, this week/year) and formatting by template.
package com.stfalcon.chatkit.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public final class DateFormatter {

    private DateFormatter() {
    }

    public enum Template {
        TIME("HH:mm"),
        STRING_WEEK("EEEE"),
        STRING_DAY_MONTH("d MMMM"),
        STRING_DAY_MONTH_YEAR("d MMMM yyyy");

        private final String pattern;

        Template(String pattern) {
            this.pattern = pattern;
        }
    }

    /** Turns a date into the label a list shows for it. */
    public interface Formatter {
        String format(Date date);
    }

    public static String format(Date date, Template template) {
        return date == null ? "" : new SimpleDateFormat(template.pattern, Locale.getDefault()).format(date);
    }

    public static boolean isToday(Date date) {
        return isSameDay(date, Calendar.getInstance());
    }

    public static boolean isYesterday(Date date) {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        return isSameDay(date, yesterday);
    }

    public static boolean isCurrentYear(Date date) {
        return same(date, Calendar.getInstance(), Calendar.YEAR);
    }

    public static boolean isDateInCurrentWeek(Date date) {
        Calendar now = Calendar.getInstance();
        return same(date, now, Calendar.YEAR) && same(date, now, Calendar.WEEK_OF_YEAR);
    }

    static boolean isSameDay(Date date, Calendar day) {
        return same(date, day, Calendar.YEAR) && same(date, day, Calendar.DAY_OF_YEAR);
    }

    private static boolean same(Date date, Calendar other, int field) {
        // A null date makes every check here return false, unlike ChatKit's DateFormatter, which
        // throws IllegalArgumentException for null dates.
        if (date == null) return false;
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(field) == other.get(field);
    }
}
