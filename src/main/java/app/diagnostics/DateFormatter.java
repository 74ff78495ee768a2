package app.diagnostics;

import app.action.ExpressionEvaluator;

import com.obrolio.entities.datatypes.DtWeekDay;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/** Dates as text and day arithmetic on millisecond timestamps. */
public final class DateFormatter {

    private DateFormatter() {
    }

    /**
     * The timestamp written with the pattern; a null locale is the default locale and a null
     * time zone the device's.
     */
    public static String format(long millis, String pattern, Locale locale, TimeZone timeZone) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, locale == null ? Locale.getDefault() : locale);
        if (timeZone != null) {
            format.setTimeZone(timeZone);
        }
        return format.format(new Date(millis));
    }

    public static String formatDate(long millis, String pattern, Locale locale, TimeZone timeZone) {
        return format(millis, pattern, locale, timeZone);
    }

    /** The timestamp moved by whole days (24 h each). */
    public static long addDays(long millis, int days) {
        return millis + TimeUnit.DAYS.toMillis(days);
    }

    /** The start (00:00) of the day the timestamp falls on, in GMT or in the device's zone. */
    public static Long toDate(long millis, ExpressionEvaluator.TimeZoneMode mode) {
        Calendar calendar = Calendar.getInstance(mode == ExpressionEvaluator.TimeZoneMode.GMT
                ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
        calendar.setTimeInMillis(millis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /** Whether both dates fall on the same calendar day in the device's zone. */
    public static boolean isSameDay(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /** The week day of the timestamp in the device's zone. */
    public static DtWeekDay.WeekDays getWeekDay(long millis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(millis);
        // Calendar counts SUNDAY = 1 ... SATURDAY = 7; WeekDays starts with MONDAY.
        return DtWeekDay.WeekDays.values()[(calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7];
    }

    /**
     * A duration in words from days down to minutes, the last two joined by the given word:
     * 5400000 ms with "and" gives "1 h and 30 min"; under a minute gives "0 min".
     */
    public static String formatDuration(String and, long millis) {
        long days = TimeUnit.MILLISECONDS.toDays(millis);
        long hours = TimeUnit.MILLISECONDS.toHours(millis) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(millis) % 60;
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (days > 0) {
            parts.add(days + " d");
        }
        if (hours > 0) {
            parts.add(hours + " h");
        }
        if (minutes > 0 || parts.isEmpty()) {
            parts.add(minutes + " min");
        }
        if (parts.size() == 1) {
            return parts.get(0);
        }
        return String.join(", ", parts.subList(0, parts.size() - 1)) + " " + and + " " + parts.get(parts.size() - 1);
    }
}
