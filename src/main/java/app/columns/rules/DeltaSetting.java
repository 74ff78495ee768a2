/*
 * Declares the delta setting with the given fields as its parameters; isMultiValue always returns
 * false and overrides whatever flag the constructor receives.
 */
package app.columns.rules;

import java.util.List;

import app.columns.definition.Field;

public class DeltaSetting extends BaseSetting {

    public DeltaSetting(String name, boolean multiValue, boolean sign, List<Field> parameter) {
        super(name, multiValue, sign, parameter);
    }

    @Override
    public String getSettingName() {
        return "delta";
    };

    @Override
    public boolean isMultiValue() {
        return false;
    };

}
