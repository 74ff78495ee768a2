/*
 * Reads one operating-time entry for a facility from a row: the day, start and stop values, an
 * active flag, and a pointer to the facility. The nested Edit subclass builds such a row from
 * arguments, and its constructor writes exactly the keys the getters read. The facility pointer it
 * stores is what getFactilityId later reads.
 */
package com.talrovik.inviu.ag.service.iiot;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import app.columns.ColumnDefinitions;

public class IoTFacilityOperatingTimes extends DataRecord implements OperatingTimes {

    public static final String facilityOperatingTime_active = "facilityOperatingTime_active";
    public static final String facilityOperatingTime_day = "facilityOperatingTime_day";
    public static final String facilityOperatingTime_day_FRIDAY = "facilityOperatingTime_day_FRIDAY";
    public static final String facilityOperatingTime_day_MONDAY = "facilityOperatingTime_day_MONDAY";
    public static final String facilityOperatingTime_day_SATURDAY = "facilityOperatingTime_day_SATURDAY";
    public static final String facilityOperatingTime_day_SUNDAY = "facilityOperatingTime_day_SUNDAY";
    public static final String facilityOperatingTime_day_THURSDAY = "facilityOperatingTime_day_THURSDAY";
    public static final String facilityOperatingTime_day_TUESDAY = "facilityOperatingTime_day_TUESDAY";
    public static final String facilityOperatingTime_day_WEDNESDAY = "facilityOperatingTime_day_WEDNESDAY";
    public static final String facilityOperatingTime_facilityName = "facilityOperatingTime_facilityName";
    public static final String facilityOperatingTime_start = "facilityOperatingTime_start";
    public static final String facilityOperatingTime_stop = "facilityOperatingTime_stop";

    public IoTFacilityOperatingTimes(final Map<String, Object> row) {
        super(row);
    }

    @Override
    public String getDay() {
        return super.getAsString(facilityOperatingTime_day);
    }

    public String getFactilityId() {
        // Takes the id entry of the facility pointer. Objects.toString without a default turns a
        // missing id into the text null.
        return Objects.toString(super.getPointer(facilityOperatingTime_facilityName).get("id"));
    }

    @Override
    public Long getStartTime() {
        // Start and stop are stored as int by the Edit subclass but read back as Long.
        return getAsLong(facilityOperatingTime_start);
    }

    @Override
    public Long getStopTime() {
        return getAsLong(facilityOperatingTime_stop);
    }

    public boolean isActive() {
        return getAsBoolean(facilityOperatingTime_active);
    }

    public static class IoTFacilityOperatingTimesEdit extends IoTFacilityOperatingTimes {

        /**
         * Builds a fresh row from arguments instead of wrapping an existing one. facility must not
         * be null, because its id and name are read.
         */
        public IoTFacilityOperatingTimesEdit(
                final IoTFacility facility,
                final String day,
                final int startTime,
                final int stopTime,
                final boolean active) {
            // super must run first, so an empty row is passed up and the setters below fill it.
            super(new HashMap<>());

            setFacility(facility);
            setDay(day);
            setStartTime(startTime);
            setStopTime(stopTime);
            setActive(active);

        }

        private void setActive(final boolean active) {
            super.nonNullPut(IoTFacilityOperatingTimes.facilityOperatingTime_active, active);
        }

        private void setDay(final String day) {
            super.nonNullPut(IoTFacilityOperatingTimes.facilityOperatingTime_day, day);
        }

        private void setFacility(final IoTFacility facility) {
            // Stores a pointer that combines the facility's id and name, from which getFactilityId
            // later takes the id.
            super.nonNullPut(IoTFacilityOperatingTimes.facilityOperatingTime_facilityName, ColumnDefinitions.idValueParam(facility.getId(), facility.getName()));
        }

        private void setStartTime(final int startTime) {
            super.nonNullPut(IoTFacilityOperatingTimes.facilityOperatingTime_start, startTime);
        }

        private void setStopTime(final int stopTime) {
            super.nonNullPut(IoTFacilityOperatingTimes.facilityOperatingTime_stop, stopTime);
        }

    }

}
