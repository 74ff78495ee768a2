/*
 * Checks that a numeric field value is at least a configured minimum, and tells whether a change
 * of that minimum narrows what passes. withMinValue sets the limit and makes the setting visible
 * in one call.
 */
package app.columns.rules;

import java.util.Collections;
import java.util.List;

import app.columns.definition.Field;

public class MinValueSetting extends FieldSetting {

    public MinValueSetting(final String desc, final boolean required, final List<String> options, final String targetField,
                           final Field.FieldType fieldType) {
        super(desc, required, false, Collections.singletonList(new Field(fieldType, "_root")), options, targetField);
    }

    @Override
    public String getSettingName() {
        return "minValue";
    }

    @Override
    protected boolean isValid(Object fieldValue, Object settingValue) {
        // A non-numeric setting value is a configuration error and throws, while a non-numeric
        // field value only fails the check.
        if (!isNumber(settingValue)) {
            throw new IllegalArgumentException("settingValue is not a number");
        }
        final Double minValue = toDouble(settingValue);
        if (!isNumber(fieldValue)) {
            return false;
        }
        // Equal passes: with a minimum of 5, the value 5 is valid and 4.9 is not.
        return minValue <= toDouble(fieldValue);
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

        // Raising the minimum narrows the range, so old 5 and new 8 gives true.
        return toDouble(oldValue).compareTo(toDouble(newValue)) < 0;
    }

    public MinValueSetting withMinValue(double minValue) {
        withVisible(true);
        withValue(minValue);
        return this;
    }

}
