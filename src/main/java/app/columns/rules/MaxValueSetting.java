/*
 * Checks that a numeric field value does not exceed a configured maximum, and tells whether a
 * change of that maximum narrows what passes. isValid compares one value against the setting,
 * isDecreased compares an old and a new setting value, and withMaxValue sets the limit and makes
 * the setting visible in one call.
 */
package app.columns.rules;

import java.util.Collections;
import java.util.List;

import app.columns.definition.Field;

public class MaxValueSetting extends FieldSetting {

    public MaxValueSetting(final String desc, final boolean required, final List<String> options, final String targetField,
                           final Field.FieldType fieldType) {
        super(desc, required, false, Collections.singletonList(new Field(fieldType, "_root")), options, targetField);
    }

    @Override
    public String getSettingName() {
        return "maxValue";
    }

    @Override
    protected boolean isValid(Object fieldValue, Object settingValue) {
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        final Double maxValue = Double.valueOf(settingValue.toString());
        if (!isNumber(fieldValue)) {
            return false;
        }
        // Both sides are parsed from their string form, and an equal value passes: with a maximum
        // of 10, the value 10 is valid and 10.5 is not.
        return maxValue >= Double.valueOf(fieldValue.toString());
    }

    @Override
    protected boolean isDecreased(final Object oldValue, final Object newValue) {
        if ((null == oldValue) && (null == newValue)) {
            return false;
        }
        // Adding a limit where there was none counts as narrowing; removing one never does.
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

        // Lowering the maximum narrows the accepted range, so old 100 and new 50 gives true.
        return toDouble(oldValue).compareTo(toDouble(newValue)) > 0;
    }

    public MaxValueSetting withMaxValue(double maxValue) {
        withVisible(true);
        withValue(maxValue);
        return this;
    }
}
