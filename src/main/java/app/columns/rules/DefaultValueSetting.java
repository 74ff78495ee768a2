/*
 * Declares the defaultValue setting and reads its value from a column's settings map under this
 * setting's name; isMultiValue returns false whatever flag the constructor receives.
 */
package app.columns.rules;

import com.talrovik.ag.storage.api.entity.Column;

import java.util.Arrays;

import app.columns.definition.Field;

public class DefaultValueSetting extends BaseSetting {

    public DefaultValueSetting(String name, boolean multiValue, boolean sign, Field... parameters) {
        super(name, multiValue, sign, Arrays.asList(parameters));
    }

    @Override
    public String getSettingName() {
        return "defaultValue";
    };

    @Override
    public boolean isMultiValue() {
        return false;
    };

    public Object getValue(Column column) {
        return column.getSettings().get(getName());
    }

}
