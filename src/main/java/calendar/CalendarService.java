package calendar;

/**
 * Numbers the days of the week.
 */
public interface CalendarService {

    /**
     * Returns the ISO number of the weekday named in English (case ignored): monday is 1, sunday is 7.
     */
    Integer dayNumberFor(String weekday);
}
