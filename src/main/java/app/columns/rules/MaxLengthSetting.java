/*
 * Caps the string length of a column value at the setting's integer. Only a stricter limit counts
 * as a decrease, unlike the len rule, which flags any change.
 */
package app.columns.rules;

import java.util.Collections;
import java.util.List;

import app.columns.definition.Field;
import app.columns.definition.Field.FieldType;

public class MaxLengthSetting extends FieldSetting {

    public MaxLengthSetting(String name, boolean multiValue, boolean sign, List<String> parameter, String parameterName) {
        super(name, multiValue, sign, Collections.singletonList(new Field(FieldType.INTEGER, "_root")), parameter, parameterName);

    }

    @Override
    public String getSettingName() {
        return "maxLen";
    };

    @Override
    protected boolean isValid(Object value, Object settingValue) {
        if (!isNumber(settingValue)) throw new IllegalArgumentException("settingValue is not a number");

        // Compares the length of toString, so abcd against a limit of 3 gives 4 <= 3 and fails.
        return value.toString().length() <= toLong(settingValue);
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        if (oldValue == null && newValue == null) return false;
        // A new limit where none existed is a decrease and removing one is not; 10 to 5 returns
        // true while 5 to 10 returns false.
        if (oldValue == null) return true;
        if (newValue == null) return false;
        if (!isNumber(newValue)) throw new IllegalArgumentException("new settingValue is not a number");
        if (!isNumber(oldValue)) throw new IllegalArgumentException("old settingValue is not a number");
        return toLong(oldValue).compareTo(toLong(newValue)) > 0;
    }

}
