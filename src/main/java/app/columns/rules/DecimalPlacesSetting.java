/*
 * Checks numeric column values against a decimal-places limit through
 * ColumnValueValidator.validateNumber, turning its exceptions into a false result, and treats a
 * lower limit as a decrease. The one-argument constructor supplies a single INTEGER parameter
 * named _root.
 */
package app.columns.rules;

import java.util.Collections;

import app.columns.definition.Field;
import app.columns.definition.Field.FieldType;
import exceptions.InvalidValueException;
import exceptions.SettingsException;
import storage.validation.ColumnValueValidator;

public class DecimalPlacesSetting extends FieldSetting {

    public DecimalPlacesSetting(String parameterName) {
        this(new Field(FieldType.INTEGER, "_root"), "_root", parameterName);
    }

    public DecimalPlacesSetting(Field field2, String paramName, String parameterName) {
        super("decimalPlaces", false, false, Collections.singletonList(field2), Collections.singletonList(paramName), parameterName);
    }

    @Override
    public String getSettingName() {
        return "decimalPlaces";
    }

    @Override
    protected boolean isValid(Object columnValue, Object settingValue) {
        try {
            // Passes the first parameter name (_root with the one-argument constructor) together
            // with both values; an InvalidValueException or SettingsException makes the value
            // fail.
            ColumnValueValidator.validateNumber(getParamNames().get(0).toString(), columnValue, settingValue);
        } catch (InvalidValueException | SettingsException e) {
            return false;
        }
        return true;
    }

    @Override
    protected boolean isDecreased(Object oldValue, Object newValue) {
        // A null old value with a non-null new one counts as a decrease, because a limit appears;
        // a null new value counts as none. Otherwise old 4 and new 2 compare as 4 > 2 and return
        // true, while 2 to 4 returns false.
        if (oldValue == null && newValue == null) return false;
        if (oldValue == null) return true;
        if (newValue == null) return false;
        if (!isNumber(newValue)) throw new IllegalArgumentException("new settingValue is not a number");
        if (!isNumber(oldValue)) throw new IllegalArgumentException("old settingValue is not a number");

        return toDecimal(oldValue).compareTo(toDecimal(newValue)) > 0;
    }
    
    
    /**
     * Marks the setting required, makes the given count its default and returns this, so the call
     * can be chained after construction.
     */
    public DecimalPlacesSetting withDecimalPlaces(int decimalNumbers) {
        setRequired(true);
        setDefaultValue(decimalNumbers);
        return this;
    }

}
