/*
 * Declares the general setting and accepts its fields either as a list or as varargs, which the
 * second constructor wraps with Arrays.asList; isMultiValue always returns false.
 */
package app.columns.rules;

import java.util.Arrays;
import java.util.List;

import app.columns.definition.Field;

public class GeneralSetting extends BaseSetting {

    public GeneralSetting(String name, boolean multiValue, boolean sign, List<Field> parameter) {
        super(name, multiValue, sign, parameter);
    }

    public GeneralSetting(String name, boolean multiValue, boolean sign, Field... parameter) {
        this(name, multiValue, sign, Arrays.asList(parameter));
    }

    @Override
    public String getSettingName() {
        return "general";
    }

    @Override
    public boolean isMultiValue() {
        return false;
    }

}
