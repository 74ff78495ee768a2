/*
 * Enforces an upper bound on the time of day. The column value is epoch milliseconds, reduced to
 * milliseconds since UTC midnight and compared with the setting value. Lowering the bound counts
 * as a decrease.
 */
package app.columns.rules;

import java.util.Collections;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import app.columns.definition.Field;
import app.columns.definition.Field.FieldType;

public class MaxTimeSetting extends FieldSetting {

    public MaxTimeSetting(String name, boolean multiValue, List<String> parameter, String parameterName, FieldType type) {
        super(name, multiValue, false, Collections.singletonList(new Field(type, "_root")), parameter, parameterName);
    }

    @Override
    public String getSettingName() {
        return "maxTime";
    }

    @Override
    protected boolean isValid(Object value, Object settingValue) {
        if (!isNumber(settingValue)) throw new IllegalArgumentException("settingValue is not a number");
        if (!isNumber(value)) return false;

        DateTime inputDate = new DateTime(toLong(value), DateTimeZone.UTC);
        // Only the time within the day counts: 90,000,000 ms becomes 3,600,000, so it passes a
        // bound of 7,200,000 whatever the day.
        Long inputDateMillis = Long.valueOf(inputDate.getMillisOfDay());

        return inputDateMillis.compareTo(toLong(settingValue)) <= 0;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if (oldValue == null && newValue == null) return false;
        // Adding a bound is a decrease and removing one is not; otherwise an old value larger than
        // the new one returns true.
        if (oldValue == null) return true;
        if (newValue == null) return false;
        if (!isNumber(newValue)) throw new IllegalArgumentException("new settingValue is not a number");
        if (!isNumber(oldValue)) throw new IllegalArgumentException("old settingValue is not a number");
        return toLong(oldValue).compareTo(toLong(newValue)) > 0;
    }

}
