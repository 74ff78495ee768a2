package calendar;

import java.time.DayOfWeek;
import java.util.Locale;

/**
 * Day numbers after java.time: ISO order, monday first.
 */
public class CalendarHelper implements CalendarService {

    @Override
    public Integer dayNumberFor(String weekday) {
        return DayOfWeek.valueOf(weekday.trim().toUpperCase(Locale.ROOT)).getValue();
    }
}
