/*
 * Checks that the time of day of a field value, read as epoch milliseconds in UTC, is not earlier
 * than a minimum given in milliseconds since midnight, and tells whether a change of that minimum
 * narrows what passes. The date part of the field value plays no part.
 */
package app.columns.rules;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.columns.definition.Field;

public class MinTimeSetting extends FieldSetting {

    public MinTimeSetting(final String desc, final boolean required, final List<String> options, final String targetField,
                          final Field.FieldType fieldType) {
        super(desc, required, false, Collections.singletonList(new Field(fieldType, "_root")), options, targetField);
    }

    @Override
    public String getSettingName() {
        return "minTime";
    }

    @Override
    protected boolean isValid(Object fieldValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        if (!isNumber(fieldValue)) {
            return false;
        }
        // Example: 90,000,000 ms is one hour past a UTC midnight, so minTime is 3,600,000; a
        // setting of 3,600,000 passes and 3,600,001 fails.
        final Long minTime = (long) new DateTime(toLong(fieldValue), DateTimeZone.UTC).getMillisOfDay();
        return toLong(settingValue).compareTo(minTime) <= 0;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if ((null == oldValue) && (null == newValue)) {
            return false;
        }
        if (null == oldValue) {
            return true;
        }
        if (null == newValue) {
            return false;
        }

        if (!isNumber(newValue)) {
            throw new IllegalArgumentException("new settingValue is not a number");
        }
        if (!isNumber(oldValue)) {
            throw new IllegalArgumentException("old settingValue is not a number");
        }

        // A later minimum time accepts fewer values, so old < new returns true.
        return toLong(oldValue).compareTo(toLong(newValue)) < 0;
    }
}
