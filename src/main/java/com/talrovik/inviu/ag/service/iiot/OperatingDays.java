/*
 * Maps the day string of an operating-time or alerting record to a day number and compares days.
 * dayNumberFor accepts three key prefixes (facility operating time, section alerting condition and
 * its override), each with seven weekday suffixes. It numbers Monday 1 through Sunday 7, matching
 * Joda-Time's getDayOfWeek. isSameDay(Long) builds a DateTime from epoch milliseconds and checks
 * its weekday through isDayMatch, while isSameDay(OperatingDays) compares the raw day strings.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.fasterxml.jackson.annotation.JsonIgnore;

import org.joda.time.DateTime;

import schedule.DayNumbering;

public interface OperatingDays extends DayNumbering {

    public String getDay();

    @Override
    @JsonIgnore
    public default int dayNumberFor(String day) {
        // Any other string, such as an unlisted prefix or a lower-case day name, gives -1, which
        // equals no weekday, so isDayMatch then returns false. A null day throws
        // NullPointerException from the string switch.
        switch (day) {
            case "facilityOperatingTime_day_SUNDAY":
                return 7;
            case "facilityOperatingTime_day_MONDAY":
                return 1;
            case "facilityOperatingTime_day_TUESDAY":
                return 2;
            case "facilityOperatingTime_day_WEDNESDAY":
                return 3;
            case "facilityOperatingTime_day_THURSDAY":
                return 4;
            case "facilityOperatingTime_day_FRIDAY":
                return 5;
            case "facilityOperatingTime_day_SATURDAY":
                return 6;

            case "sectionAlertingCondition_day_MONDAY":
                return 1;
            case "sectionAlertingCondition_day_TUESDAY":
                return 2;
            case "sectionAlertingCondition_day_WEDNESDAY":
                return 3;
            case "sectionAlertingCondition_day_THURSDAY":
                return 4;
            case "sectionAlertingCondition_day_FRIDAY":
                return 5;
            case "sectionAlertingCondition_day_SATURDAY":
                return 6;
            case "sectionAlertingCondition_day_SUNDAY":
                return 7;

            case "sectionAlertingConditionOverride_day_MONDAY":
                return 1;
            case "sectionAlertingConditionOverride_day_TUESDAY":
                return 2;
            case "sectionAlertingConditionOverride_day_WEDNESDAY":
                return 3;
            case "sectionAlertingConditionOverride_day_THURSDAY":
                return 4;
            case "sectionAlertingConditionOverride_day_FRIDAY":
                return 5;
            case "sectionAlertingConditionOverride_day_SATURDAY":
                return 6;
            case "sectionAlertingConditionOverride_day_SUNDAY":
                return 7;
            default:
                return -1;
        }
    }

    @JsonIgnore
    public default boolean isDayMatch(DateTime date, int dayOfWeek) {
        // day numbers run from 1 (Monday) to 7 (Sunday)
        return dayOfWeek == dayNumberFor(getDay());
    }

    /**
     * returns false if {@code that} is null
     * @return true if both have the same value for {@link #getDay()}
     */
    @JsonIgnore
    public default boolean isSameDay(OperatingDays that) {
        if (that == null) {
            return false;
        } else {
            // Compares the strings exactly, so "facilityOperatingTime_day_MONDAY" and
            // "sectionAlertingCondition_day_MONDAY" count as different days here, although both
            // map to 1.
            return this.getDay().equals(that.getDay());
        }
    }

    /**
     * @param timestamp in epoch msecs
     * @return true if <code>timestamp</code> falls on the day of {@link #getDay()}
     */
    @JsonIgnore
    public default boolean isSameDay(Long timestamp) {
        // Joda's DateTime uses the default time zone, so the weekday depends on it: timestamp 0 is
        // a Thursday (4) in UTC but a Wednesday (3) in zones west of UTC.
        final DateTime date = new DateTime(timestamp);
        return isDayMatch(date, date.getDayOfWeek());
    }

}
