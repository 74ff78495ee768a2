/*
 * Holds a boolean flag setting described by one BOOLEAN field named "_root". Any boolean setting
 * value is accepted, and isDecreased reports whether a change turns the flag on. The setting is
 * single-valued whatever multiValued the constructor receives.
 */
package app.columns.rules;

import java.util.Collections;
import java.util.List;

import app.columns.definition.Field;

public class OnlySingleSetting extends FieldSetting {

    public OnlySingleSetting(final String name, final boolean valueRequired, final boolean multiValued, final List<String> options, final String targetField) {
        super(name, valueRequired, multiValued, Collections.singletonList(new Field(Field.FieldType.BOOLEAN, "_root")), options, targetField);
    }

    @Override
    public String getSettingName() {
        return "onlySingle";
    }

    @Override
    public boolean isMultiValue() {
        return false;
    }

    @Override
    protected boolean isValid(Object fieldValue, Object settingValue) {
        // Only the setting value is checked; the field value is never looked at, so every field
        // value passes once the setting is a boolean.
        if (!isBoolean(settingValue)) {
            throw new IllegalArgumentException("settingValue " + settingValue + " is not a boolean");
        }
        return true;
    }

    @Override
    protected boolean isDecreased(final Object oldValue, final Object newValue) {
        if ((null == oldValue) && (null == newValue)) {
            return false;
        } //to avoid nullexception if no settingValue

        final Boolean defaultValue = Boolean.FALSE;
        final SettingResult oldResult = toSettingResult(oldValue, defaultValue);
        final SettingResult newResult = toSettingResult(newValue, defaultValue);
        if (oldResult.hasValue()) {
            oldResult.isValid(); // an invalid old settingValue is not rejected
        }

        if (newResult.hasValue()) {
            if (!newResult.isValid()) {
                throw new IllegalArgumentException("new settingValue " + newValue + " is not a boolean");
            }
            final Boolean oldOnlySingleSetting = (Boolean) oldResult.getValue();
            final Boolean newOnlySingleSetting = (Boolean) newResult.getValue();

            // Decision table: old true gives false whatever the new value; old false with new true
            // gives true; new false gives false. Only switching the flag on counts as a decrease.
            if (oldOnlySingleSetting) {
                return false;
            }
            if (newOnlySingleSetting) {
                return true;
            }

            return false;
        }

        // When the new result has no value, the change is not reported as a decrease, even if the
        // old flag was set.
        return false;
    }

}
