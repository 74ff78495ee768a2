/*
 * Declares the documentRegeneration setting, passing false as the sign flag; isMultiValue is fixed
 * to false regardless of the constructor's multiValue argument.
 */
package app.columns.rules;

import java.util.List;

import app.columns.definition.Field;

public class DocumentRegenerationSetting extends BaseSetting {


    public DocumentRegenerationSetting(String name, boolean multiValue, List<Field> parameters) {
        super(name, multiValue, false, parameters);
    }

    @Override
    public String getSettingName() {
        return "documentRegeneration";
    }

    @Override
    public boolean isMultiValue() {
        return false;
    }
}
