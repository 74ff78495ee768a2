/*
 * Caps the string length of a column value at the setting's integer. Unlike the maxLen rule, any
 * change to the limit counts as a decrease, not only a stricter one.
 */
package app.columns.rules;

import java.util.Collections;
import java.util.List;

import app.columns.definition.Field;
import app.columns.definition.Field.FieldType;

public class LengthSetting extends FieldSetting {

    public LengthSetting(String name, boolean multiValue, boolean sign, List<String> parameter, String parameterName) {
        super(name, multiValue, sign, Collections.singletonList(new Field(FieldType.INTEGER, "_root")), parameter, parameterName);

    }

    @Override
    public String getSettingName() {
        return "len";
    }

    @Override
    protected boolean isValid(Object value, Object settingValue) {
        if (!isNumber(settingValue)) throw new IllegalArgumentException("settingValue is not a number");

        // Measures toString, so the number 12345 counts as five characters and fails a limit of 4.
        return value.toString().length() <= toLong(settingValue);
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if (oldValue == null && newValue == null) return false;
        // Adding or removing the limit is a decrease, and so is any differing value: 10 to 20
        // returns true just as 20 to 10 does.
        if (oldValue == null || newValue == null) return true;
        if (!isNumber(newValue)) throw new IllegalArgumentException("new settingValue is not a number");
        if (!isNumber(oldValue)) throw new IllegalArgumentException("old settingValue is not a number");
        return toLong(oldValue).compareTo(toLong(newValue)) != 0;
    }

}
