/*
 * Checks that a field value, read as epoch milliseconds, falls on or after a minimum date, and
 * tells whether a change of that minimum narrows what passes. Only the field value is cut to the
 * start of its UTC day; the setting value is compared as given.
 */
package app.columns.rules;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.columns.definition.Field;

public class MinDateSetting extends FieldSetting {

    public MinDateSetting(final String desc, final boolean required, final List<String> options, final String targetField,
                          final Field.FieldType fieldType) {
        super(desc, required, false, Collections.singletonList(new Field(fieldType, "_root")), options, targetField);
    }

    @Override
    public String getSettingName() {
        return "minDate";
    }

    @Override
    protected boolean isValid(Object fieldValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        if (!isNumber(fieldValue)) {
            return false;
        }
        // Example: a field value of 90,000,000 ms becomes 86,400,000, the start of its UTC day; a
        // setting of 86,400,000 passes, while 86,400,001 rejects every value on that day.
        final DateTime minDate = new DateTime(toLong(fieldValue), DateTimeZone.UTC).withTimeAtStartOfDay();
        return toLong(settingValue).compareTo(minDate.getMillis()) <= 0;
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

        // Raising the minimum date accepts fewer values, so old < new returns true.
        return toLong(oldValue).compareTo(toLong(newValue)) < 0;
    }
}
