package rules;

import java.util.Collections;

import app.columns.definition.Field;
import app.columns.rules.BaseSetting;

/**
 * The value a new entry's field starts with: the whole value, or the part named by the target
 * field; always single-valued.
 */
public class PresetSetting extends BaseSetting {

    private final String targetField;

    public PresetSetting(String name, boolean required, String targetField, Field parameter) {
        super(name, required, false, Collections.singletonList(parameter));
        this.targetField = targetField;
    }

    @Override
    public String getSettingName() {
        return "preset";
    }

    public String getTargetField() {
        return targetField;
    }
}
