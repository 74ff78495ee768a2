package rules;

import java.util.Collections;

import app.columns.definition.Field;
import app.columns.rules.BaseSetting;

/**
 * Periods left out of a duration, given by two columns of the given data type. Always
 * single-valued.
 */
public class ExcludeFieldSetting extends BaseSetting {

    private final String typeId;

    public ExcludeFieldSetting(String typeId, String name, boolean required, Field parameter) {
        super(name, required, false, Collections.singletonList(parameter));
        this.typeId = typeId;
    }

    @Override
    public String getSettingName() {
        return "excludeField";
    }

    public String getTypeId() {
        return typeId;
    }
}
