/*
 * Adds start and stop times, in milliseconds since midnight, to an operating day and tests them
 * against single timestamps and other operating times.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.joda.time.DateTime;
import org.joda.time.Interval;

public interface OperatingTimes extends OperatingDays {

    public Long getStartTime();

    public Long getStopTime();

    @JsonIgnore
    public default boolean contains(Long timestamp) {
        final DateTime date = new DateTime(timestamp);

        // Does this time even apply on the same day?
        if (!isDayMatch(date, date.getDayOfWeek())) {
            return false;
        } else {
            // time of day in milliseconds
            long minutes = date.getMillisOfDay();
            // Both bounds are inclusive: start 28800000 and stop 61200000 (08:00 to 17:00) contain
            // a timestamp at 12:00, whose millis-of-day is 43200000.
            return minutes >= getStartTime() && minutes <= getStopTime();
        }
    }

    @JsonIgnore
    public default boolean overlaps(OperatingTimes that) {
        // Different day strings give false before the periods are compared at all.
        if (this.isSameDay(that)) {
            return this.overlapsPeriod(that);
        } else {
            return false;
        }
    }

    @JsonIgnore
    public default boolean overlapsPeriod(OperatingTimes that) {
        // Joda intervals are half-open, so 08:00–12:00 and 12:00–17:00 do not overlap; a stop
        // before its start makes the Interval constructor throw IllegalArgumentException.
        Interval a = new Interval(this.getStartTime(), this.getStopTime());
        Interval b = new Interval(that.getStartTime(), that.getStopTime());
        return a.overlaps(b);
    }

}
