// Stands in for material-calendarview 2.x (its API is served by no registry here): a small working replacement of the members the app calls.
package com.prolificinteractive.materialcalendarview;

import org.threeten.bp.LocalDate;

/** One day of the calendar; equal when the dates are equal. */
public final class CalendarDay {
    private final LocalDate date;

    private CalendarDay(LocalDate date) {
        this.date = date;
    }

    public static CalendarDay today() {
        return new CalendarDay(LocalDate.now());
    }

    /** The day of the date, or null for a null date. */
    public static CalendarDay from(LocalDate date) {
        return date == null ? null : new CalendarDay(date);
    }

    /** month counts from 1. */
    public static CalendarDay from(int year, int month, int day) {
        return new CalendarDay(LocalDate.of(year, month, day));
    }

    public LocalDate getDate() {
        return date;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CalendarDay && date.equals(((CalendarDay) o).date);
    }

    @Override
    public int hashCode() {
        return date.hashCode();
    }

    @Override
    public String toString() {
        return "CalendarDay{" + date + "}";
    }
}
