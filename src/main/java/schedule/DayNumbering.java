package schedule;

/**
 * Turns a stored day key into a day-of-week number.
 */
public interface DayNumbering {

    int dayNumberFor(String day);
}
